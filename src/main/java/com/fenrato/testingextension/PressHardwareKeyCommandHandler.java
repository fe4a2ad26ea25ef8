/*
 * Handles "android.pressHardwareKey". It requires a "keyCode" field, sends a key down/up pair
 * through the Instrumentation singleton and then reports success. It overrides executeCommandAsync
 * itself, so no control query is resolved. When called on the UI thread it moves the key send to a
 * background thread, because synchronous key injection is not allowed there.
 */
package com.fenrato.testingextension;

import android.app.Instrumentation;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;

import org.json.JSONObject;

@HandlesCommand("android.pressHardwareKey")
class PressHardwareKeyCommandHandler extends CommandHandler {

    PressHardwareKeyCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {

        if (params == null) {
            callback
                    .reportResult(new Result(false, "Press hardware key command missing params"));
            return ParameterValidity.Invalid;
        } else {
            // has() checks only that the key is present; its value is not checked to be an
            // integer.
            if (!params.has("keyCode")) {
                callback.reportResult(new Result(false, "Command missing keyCode"));
                return ParameterValidity.Invalid;
            }
        }

        return ParameterValidity.Valid;
    }

    @Override
    public void executeCommandAsync(AutomationMessage automationMessage, final JSONObject params,
            final Callback callback) {
        if (this.validateParams(params, callback) != ParameterValidity.Valid)
            return;

        // optInt converts a numeric string such as "66" to 66 and falls back to 0 for a value such
        // as "abc".
        final int keyCode = params.optInt("keyCode");
        final Instrumentation instrumentation = mDependencyProvider.getSingleton(Instrumentation.class);
        
        // sending keys synchronously is not allowed on the UI thread
        ThreadUtils utils = mDependencyProvider.getSingleton(ThreadUtils.class);
        if (utils.executingOnUIThread()) {
            // On this path the result is reported later from the background thread, after this
            // method has already returned.
            utils.postToBackgroundThread(new Runnable() {

                @Override
                public void run() {
                    pressKey(keyCode, instrumentation, callback);                   
                }
            });
        } else {
           pressKey(keyCode, instrumentation, callback);
        }
    }

    private static void pressKey(int keyCode, Instrumentation instrumentation, Callback callback) {
        // Blocks until the key events are delivered, so success is reported only after the press.
        // An exception here skips the report.
        instrumentation.sendKeyDownUpSync(keyCode);
        callback.reportResult(Result.SuccessfulResult());
    }
}
