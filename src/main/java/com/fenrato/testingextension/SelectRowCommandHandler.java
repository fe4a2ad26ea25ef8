/*
 * Handles android.selectRow by checking the query, row and optional group params, then packing row
 * and group into a SelectRowParams. It then asks the SelectAutomation singleton to select that row
 * in the found control. Bad params, and the three caught control errors, are reported as failing
 * Results through the callback.
 */
package com.fenrato.testingextension;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ControlNotFoundException;
import com.fenrato.testing.api.Findable;
import com.fenrato.testing.api.SelectAutomation;
import com.fenrato.testing.api.UnsupportedControlException;

import org.json.JSONException;
import org.json.JSONObject;

@HandlesCommand("android.selectRow")
public class SelectRowCommandHandler extends CommandHandler {

    SelectRowCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {
        if (params == null) {
            callback.reportResult(new Result(false, "android.selectRow missing params"));
            return ParameterValidity.Invalid;
        }

        // The query only has to be present here; optString with a null fallback yields null when
        // the key is absent.
        final String query = params.optString("query", null);
        if (query == null) {
            callback.reportResult(new Result(false, "android.selectRow command missing query"));
            return ParameterValidity.Invalid;
        }

        if (!params.has("row")) {
            callback.reportResult(new Result(false, "android.selectRow command missing row"));
            return ParameterValidity.Invalid;
        }

        // getInt coerces, so a number or a numeric string such as "3" passes, while text like
        // "abc" is rejected. The value itself is read again in extractOperationParams.
        try {
            params.getInt("row");
        } catch (JSONException e) {
            callback.reportResult(new Result(false, "android.selectRow command has invalid row " +
                    "argument"));
            return ParameterValidity.Invalid;
        }

        // group is optional, but a group that is present, even as JSON null, must convert to an
        // int.
        if (params.has("group")) {
            try {
                params.getInt("group");
            } catch (JSONException e) {
                callback.reportResult(new Result(false,
                        "android.selectRow has invalid group param"));
                return ParameterValidity.Invalid;
            }
        }

        return ParameterValidity.Valid;
    }

    @Override
    protected Object extractOperationParams(JSONObject params) {
        final int row = params.optInt("row", 0);

        // group stays null when absent, and performOperation uses that to choose the row-only
        // setSelection over the group-and-row one.
        Integer group = null;
        if (params.has("group")) {
            group = params.optInt("group", 0);
        }

        return new SelectRowParams(row, group);
    }

    @Override
    protected void performOperation(Findable target, Object params, Callback callback) {
        SelectAutomation selectComponent = mDependencyProvider.getSingleton(SelectAutomation.class);
        SelectRowParams selectRowParams = (SelectRowParams)params;

        try {
            if (selectRowParams.group == null) {
                selectComponent.setSelection(target, selectRowParams.row);
            } else {
                selectComponent.setSelection(target, selectRowParams.group, selectRowParams.row);
            }
            callback.reportResult(Result.SuccessfulResult());
        } catch (ControlNotFoundException e) {
            callback.reportResult(new Result(false, e.getMessage()));
        } catch (UnsupportedControlException e) {
            callback.reportResult(new Result(false, e.getMessage()));
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range row that surfaces as IndexOutOfBoundsException gets a fixed message
            // instead of the exception's own.
            callback.reportResult(new Result(false, "Could not find row for specified position"));
        }
    }

    private static class SelectRowParams {
        public final int row;
        public final Integer group;

        SelectRowParams(int row, Integer group) {
            this.row = row;
            this.group = group;
        }
    }
}
