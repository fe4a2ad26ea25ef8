/*
 * Stand-in for the activity manager's Context.startInstrumentation, which Robolectric leaves
 * undone: it makes the named Instrumentation through its public constructor, initialises it with
 * this process's contexts (the extension is merged into the app under test, so both are the
 * application), and calls onCreate with the arguments on the main thread once the caller has
 * returned, as the activity manager does.
 */
package stubs.am;

import android.app.ActivityThread;
import android.app.IInstrumentationWatcher;
import android.app.IUiAutomationConnection;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.app.ContextImpl")
public class ShadowInstrumentationStart extends ShadowContextImpl {

    @Implementation
    protected boolean startInstrumentation(ComponentName className, String profileFile, final Bundle arguments) {
        final Instrumentation instrumentation;
        try {
            instrumentation = (Instrumentation) Class.forName(className.getClassName()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return false;
        }
        Context application = RuntimeEnvironment.getApplication();
        ReflectionHelpers.callInstanceMethod(Instrumentation.class, instrumentation, "init",
                ClassParameter.from(ActivityThread.class, RuntimeEnvironment.getActivityThread()),
                ClassParameter.from(Context.class, application),
                ClassParameter.from(Context.class, application),
                ClassParameter.from(ComponentName.class, className),
                ClassParameter.from(IInstrumentationWatcher.class, null),
                ClassParameter.from(IUiAutomationConnection.class, null));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                instrumentation.onCreate(arguments);
            }
        });
        return true;
    }
}
