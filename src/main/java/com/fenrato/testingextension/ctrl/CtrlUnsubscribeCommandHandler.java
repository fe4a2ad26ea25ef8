/*
 * Handles the "ctrl.unsubscribe" command by removing the command's sender, taken from getFromId,
 * from TestStudio.INSTANCE. It mirrors the subscribe handler: a null or empty sender id, or a
 * false return from unsubscribe, is reported as "Unable to unsubscribe."
 */
package com.fenrato.testingextension.ctrl;

import android.text.TextUtils;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testingextension.CommandHandler;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;
import com.fenrato.testingextension.TestStudio;

import org.json.JSONObject;

@HandlesCommand("ctrl.unsubscribe")
public class CtrlUnsubscribeCommandHandler extends CommandHandler {

    public CtrlUnsubscribeCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {
        // No parameters are read, so any params object is accepted.
        return ParameterValidity.Valid;
    }

    @Override
    protected void executeCommandAsync(AutomationMessage command, JSONObject params, Callback callback) {
        boolean unsubscribeResult = false;

        String subscriberId = command.getFromId();
        if (!TextUtils.isEmpty(subscriberId)) {
            unsubscribeResult = TestStudio.INSTANCE.unsubscribe(subscriberId);
        }

        // Success depends only on what unsubscribe returned, so a false there gives the same
        // message as a missing sender id.
        callback.reportResult(unsubscribeResult ? Result.SuccessfulResult() : new Result(false, "Unable to unsubscribe."));
    }

}
