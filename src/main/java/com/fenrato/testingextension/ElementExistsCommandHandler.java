/*
 * Answers the "android.elementExists" command by checking that the JSON params carry a "query"
 * array, then reporting a successful result whose "exists" flag says whether the resolved query
 * yields a control. When validation fails, it reports a failure through the callback and returns
 * Invalid.
 */
package com.fenrato.testingextension;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.Findable;

import org.json.JSONArray;
import org.json.JSONObject;

@HandlesCommand("android.elementExists")
public class ElementExistsCommandHandler extends NonReportingCommandHandler {

    ElementExistsCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {
        ParameterValidity result;
        if (params == null) {
            callback.reportResult(new Result(false, "Command elementExists has missing params."));
            result = ParameterValidity.Invalid;
        } else {
            // optJSONArray returns null both when "query" is absent and when it holds a non-array
            // value, so a string query also fails validation.
            JSONArray query = params.optJSONArray("query");
            if (query == null) {
                callback.reportResult(new Result(false, "Command elementExists has missing target control query."));
                result = ParameterValidity.Invalid;
            } else {
                result = ParameterValidity.Valid;
            }
        }

        return result;
    }

    @Override
    protected void performOperation(Findable targetControlFindable, Object opParams, Callback callback) {
        try {
            boolean isExisting = isExisting(targetControlFindable);

            Result result = Result.SuccessfulResultWithBooleanParam("exists", isExisting);
            callback.reportResult(result);
        } catch (Exception ex) {
            // An exception thrown while evaluating the query becomes a failed result carrying its
            // message, so it does not propagate to the caller.
            callback.reportResult(new Result(false, ex.getMessage()));
        }
    }

    private boolean isExisting(Findable targetControlFindable) {
        // A null Findable (for example when the query could not be built) counts as not existing
        // rather than as an error.
        return (targetControlFindable != null)
                && (targetControlFindable.evaluateQuery() != null);
    }

}
