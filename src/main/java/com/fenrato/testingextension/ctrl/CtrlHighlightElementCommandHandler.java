/*
 * Handles the "ctrl.highlightElement" command, which either highlights one element or cancels the
 * active highlight. validateParams accepts a true "cancel" flag on its own, or else exactly one of
 * a non-empty integer "identifier" or a "query" array, and reports each rejection through the
 * callback. extractOperationParams turns the accepted JSON into a ContentValues whose keys act as
 * flags. performOperation reads those keys to pick one of three HighlightAutomation calls:
 * removeHighlight, highlight(target) or highlight(identifier). A false return is reported with a
 * message that depends on whether a cancel was asked for.
 */
package com.fenrato.testingextension.ctrl;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.Findable;
import com.fenrato.testing.api.HighlightAutomation;
import com.fenrato.testingextension.CommandHandler;
import com.fenrato.testingextension.HandlesCommand;
import com.fenrato.testingextension.Result;

import org.json.JSONArray;
import org.json.JSONObject;

@HandlesCommand("ctrl.highlightElement")
public class CtrlHighlightElementCommandHandler extends CommandHandler {

    public CtrlHighlightElementCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {
        if (params == null) {
            callback.reportResult(new Result(false, "HighlightElement command missing params"));
            return ParameterValidity.Invalid;
        }

        // A missing or non-boolean "cancel" reads as false, so only a true value skips the
        // identifier and query checks.
        boolean hasCancelParam = params.optBoolean("cancel");
        // cancel param is present and is set to true
        if (hasCancelParam) {
            return ParameterValidity.Valid;
        }

        // optString gives an empty string when the key is absent, so TextUtils.isEmpty treats a
        // missing and a blank identifier alike.
        String identifier = params.optString("identifier");
        // optJSONArray returns null when the key is missing or holds something other than an
        // array, so a query sent as a plain string counts as no query.
        JSONArray query = params.optJSONArray("query");
        boolean hasIdentifierParam = !TextUtils.isEmpty(identifier);
        boolean hasQueryParam = query != null;

        // there is no identifier or query parameter!
        if (!hasIdentifierParam && !hasQueryParam) {
            callback.reportResult(new Result(false, "HighlightElement command missing identifier or query param"));
            return ParameterValidity.Invalid;
        }

        // both identifier and query parameters
        if (hasIdentifierParam && hasQueryParam) {
            callback.reportResult(new Result(false, "HighlightElement command has both identifier and query params"));
            return ParameterValidity.Invalid;
        }

        // identifier parameter is present but it is not an integer
        if (hasIdentifierParam) {
            try {
                // Integer.decode accepts decimal, hex and octal forms, so "42", "0x2A", "#2A" and
                // "052" all pass as 42, while "4.2" or "abc" throw and are rejected.
                Integer.decode(identifier);

            } catch (NumberFormatException e) {
                callback.reportResult(new Result(false, "HighlightElement command has no integer identifier param"));
                return ParameterValidity.Invalid;
            }
        }

        return ParameterValidity.Valid;
    }

    @Override
    protected Object extractOperationParams(JSONObject params) {
        // The ContentValues is the params object handed on to performOperation, whose branches
        // test only which keys are present.
        ContentValues contentValues = new ContentValues();

        boolean hasCancelParam = params.optBoolean("cancel");
        if (hasCancelParam) {
            // add cancel param that is set to true
            contentValues.put("cancel", true);
        }

        String identifier = params.optString("identifier");
        boolean hasIdentifierParam = !TextUtils.isEmpty(identifier);
        if (hasIdentifierParam) {
            contentValues.put("identifier", identifier);
        }

        JSONArray query = params.optJSONArray("query");
        boolean hasQueryParam = query != null;
        if (hasQueryParam) {
            // Only a marker is stored for the query; the JSON array itself is not kept here.
            contentValues.put("query", true);
        }

        return contentValues;
    }

    @Override
    protected void performOperation(Findable target, Object params, Callback callback) {
        try {
            // Cancel wins over the other keys, because the branch below tests it first.
            boolean cancelHighlight = ((ContentValues)params).containsKey("cancel");
            boolean locateByQuery = ((ContentValues)params).containsKey("query");

            String id = ((ContentValues)params).getAsString("identifier");
            // Stays 0 when no identifier was sent, or on cancel, where validation skips it; it is
            // only used in the last branch, which validation reaches only with an identifier.
            int identifier = 0;
            if (!cancelHighlight && !TextUtils.isEmpty(id)) {
                // The identifier is decoded again from the validated string, so the same hex and
                // octal forms are understood here.
                identifier = Integer.decode(id);
            }

            HighlightAutomation automation = mDependencyProvider.getSingleton(HighlightAutomation.class);

            boolean result;
            if (cancelHighlight) {
                result = automation.removeHighlight();

            } else if (locateByQuery) {
                // When a query was sent, the element to highlight is the target passed into this
                // method rather than one found by identifier.
                result = automation.highlight(target);

            } else {
                result = automation.highlight(identifier);
            }

            // if highlight is a success report back that highlight command is a success
            if (result) {
                callback.reportResult(Result.SuccessfulResult());

            // if highlight is not successful report back the error command message
            } else {
                String msgOnHighlight = "There is already an active Highlight.";
                String msgOnCancelHighlight = "There is no Highlight to cancel.";
                // Both highlight branches share the "already active" message, and only a failed
                // removeHighlight gets the "no Highlight to cancel" one.
                callback.reportResult(new Result(false, !cancelHighlight ? msgOnHighlight : msgOnCancelHighlight));
            }
        } catch (Exception ex){
            // Any exception, such as a failed cast or decode, is reported as a failure with the
            // exception's message.
            callback.reportResult(new Result(false, ex.getMessage()));
        }
    }
}
