/*
 * Stand-in for the device's input dispatcher, which Robolectric leaves undone: an injected event
 * goes to the window that has focus, the app under test's current activity, on the main thread,
 * and the call returns once it was handled, as INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH asks.
 */
package stubs.am;

import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false, minSdk = 34)
public class ShadowInputDispatcher extends ShadowInputManagerGlobal {

    // Robolectric's UiAutomation shadow finds the focused window and dispatches there.
    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        return ShadowUiAutomation.injectInputEvent(event);
    }
}
