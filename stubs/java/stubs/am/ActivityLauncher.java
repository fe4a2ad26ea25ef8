/*
 * Stand-in for the activity manager's part in starting an activity, which Robolectric leaves to
 * the test: the activity is created, and then either destroyed, where it finished at once, or
 * started, resumed and shown.
 */
package stubs.am;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenrato.testing.ThreadUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /** Runs on the main thread and returns once the activity is shown or gone. */
    public static Activity launch(final Class<? extends Activity> activityClass, final Intent intent) {
        final Activity[] launched = new Activity[1];
        new ThreadUtils().postSync(new Handler(Looper.getMainLooper()), new Runnable() {
            @Override
            public void run() {
                ActivityController<? extends Activity> controller =
                        Robolectric.buildActivity(activityClass, intent).create();
                if (controller.get().isFinishing()) {
                    controller.destroy();
                } else {
                    controller.start().postCreate(null).resume().visible();
                }
                launched[0] = controller.get();
            }
        });
        return launched[0];
    }
}
