/*
 * Handles the "ctrl.subscribe" command by registering the command's sender, taken from getFromId,
 * with TestStudio.INSTANCE. A null or empty sender id skips the call and is reported as "Unable to
 * subscribe.", as is a false return from subscribe.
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

@HandlesCommand("ctrl.subscribe")
public class CtrlSubscribeCommandHandler extends CommandHandler {

    public CtrlSubscribeCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {
        // No parameters are read, so any params object is accepted.
        return ParameterValidity.Valid;
    }

    @Override
    protected void executeCommandAsync(AutomationMessage command, JSONObject params, Callback callback) {
        boolean subscribeResult = false;

        // subscribe the sender of the command with TestStudio
        String subscriberId = command.getFromId();
        if (!TextUtils.isEmpty(subscriberId)) {
            subscribeResult = TestStudio.INSTANCE.subscribe(subscriberId);
        }

        // Success depends only on what subscribe returned, so a false there gives the same message
        // as a missing sender id.
        callback.reportResult(subscribeResult ? Result.SuccessfulResult() : new Result(false, "Unable to subscribe."));
    }

}
