/*
 * Handles "android.close": any params are accepted, and executeCommandAsync reports a success
 * whose message code is APPLICATION_CLOSED. postExecuteCommand then finishes the instrumentation
 * with result code 0 and an empty Bundle.
 */
package com.fenrato.testingextension;

import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Message;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;

import org.json.JSONObject;

/**
 * An instrumentation command handler that closes (exits) the currently running application.
 */

@HandlesCommand("android.close")
public class CloseCommandHandler extends CommandHandler {
    public CloseCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {
        return ParameterValidity.Valid;
    }

    @Override
    public void executeCommandAsync(AutomationMessage command, JSONObject params, Callback callback) {
        callback.reportResult(new CloseResult());
    }

    @Override
    public void postExecuteCommand(AutomationMessage command, JSONObject params) {
        final Instrumentation instrumentation = mDependencyProvider.getSingleton(Instrumentation.class);
        instrumentation.finish(0, new Bundle());
    }

    /**
     * Reuses the base Result message but replaces its what code, so the agent sees a close notice
     * instead of an ordinary command result.
     */
    private static class CloseResult extends Result {

        CloseResult() {
            super(true, "success");
        }

        @Override
        Message getMessage() {
            Message closeResultMessage = super.getMessage();
            closeResultMessage.what = RemoteAutomation.APPLICATION_CLOSED;
            return closeResultMessage;
        }
    }
}
