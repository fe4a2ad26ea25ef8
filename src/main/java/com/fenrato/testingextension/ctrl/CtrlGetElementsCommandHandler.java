/*
 * Handles the "ctrl.getElements" command by asking the ElementAutomation singleton for the current
 * elements as JSON and returning them to the caller. performOperation wraps the elements in a
 * success envelope through createResult, then wraps that in a Result.LargeResult built with the
 * Instrumentation context. Any exception along the way is reported instead as a failed Result
 * carrying the exception's message.
 */
package com.fenrato.testingextension.ctrl;

import android.app.Instrumentation;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.ElementAutomation;
import com.fenrato.testing.api.Findable;
import com.fenrato.testing.api.StorageUtils;
import com.fenrato.testingextension.CommandHandler;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;

import org.json.JSONException;
import org.json.JSONObject;

@HandlesCommand("ctrl.getElements")
public class CtrlGetElementsCommandHandler extends CommandHandler {

    public CtrlGetElementsCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {
        // The command takes no parameters, so any params object, including null, is accepted.
        return ParameterValidity.Valid;
    }

    @Override
    protected void performOperation(Findable target, Object params, Callback callback) {
        try {
            ElementAutomation automation = mDependencyProvider.getSingleton(ElementAutomation.class);
            JSONObject elements = automation.getElements();
            // The elements JSON is wrapped in a LargeResult, which is given the instrumentation
            // Context along with the result.
            Result result = new Result.LargeResult(mDependencyProvider.getSingleton(Instrumentation.class)
                    .getContext(), createResult(elements));
            callback.reportResult(result);
        } catch (Exception ex){
            callback.reportResult(new Result(false, ex.getMessage()));
        }
    }

    private Result createResult(JSONObject elements) throws JSONException {
        String resultJson = "{\"reason\":\"success\",\"code\":100}";
        // The success envelope is spliced around the raw elements text, so with elements {"a":1}
        // the string becomes {"result":{"reason":"success","code":100},"params":{"a":1}}, which is
        // then parsed back into a JSONObject.
        String jsonStr = String.format("{\"result\":%s,\"params\":%s}", resultJson, elements.toString());
        return Result.createWithJSONResult(new JSONObject(jsonStr));
    }

    private void logResult(String data) {
        // Writes the given text to a private file named getElements-response.json, using the
        // activity that ActivityWatcher reports as current.
        StorageUtils.writePrivateFile(mDependencyProvider.getSingleton(ActivityWatcher.class).getCurrentActivity(), "getElements-response.json", data, false);
    }
}
