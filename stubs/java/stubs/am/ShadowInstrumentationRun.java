/*
 * Stand-in for the activity manager's side of a running Instrumentation, which Robolectric leaves
 * undone: startActivitySync launches the intent's activity and returns it once shown, and finish
 * ends the instrumentation, handing its result code to whoever waits for it.
 */
package stubs.am;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class ShadowInstrumentationRun extends ShadowInstrumentation {
    private static final BlockingQueue<Integer> sFinishedResultCodes = new LinkedBlockingQueue<Integer>();

    @Implementation
    protected Activity startActivitySync(Intent intent, Bundle options) {
        try {
            return ActivityLauncher.launch(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to resolve activity for: " + intent, e);
        }
    }

    @Implementation
    protected void finish(int resultCode, Bundle results) {
        sFinishedResultCodes.add(resultCode);
    }

    /** The result code of the next instrumentation to finish, or null if none does in time. */
    public static Integer awaitFinish(long timeoutMs) throws InterruptedException {
        return sFinishedResultCodes.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Resetter
    public static void reset() {
        sFinishedResultCodes.clear();
    }
}
