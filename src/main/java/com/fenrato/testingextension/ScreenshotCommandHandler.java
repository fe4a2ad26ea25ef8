/*
 * Handles the coreApi.screenshot command by accepting any params and reporting a plain success
 * Result with no value.
 */
package com.fenrato.testingextension;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.Findable;

import org.json.JSONObject;

@HandlesCommand("coreApi.screenshot")
public class ScreenshotCommandHandler extends CommandHandler {

    ScreenshotCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {
        return ParameterValidity.Valid;
    }

    /**
     * Ignores both target and params; only Result.SuccessfulResult is reported.
     */
    @Override
    protected void performOperation(Findable target, Object params, Callback callback) {
        callback.reportResult(Result.SuccessfulResult());
    }
}
