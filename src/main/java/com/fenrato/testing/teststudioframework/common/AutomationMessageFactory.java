package com.fenrato.testing.teststudioframework.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads messages in the form that AutomationMessage.toString writes.
 */
public final class AutomationMessageFactory {

    private AutomationMessageFactory() {
    }

    /**
     * Absent ids give null fields, as toString leaves null fields out. The data is the command
     * itself, so its absence is an error that the caller reports.
     *
     * @throws JSONException where the text is no JSON object or has no "data" object.
     */
    public static AutomationMessage messageWithJSONString(String json) throws JSONException {
        final JSONObject jsonObj = new JSONObject(json);
        return new AutomationMessage(
                jsonObj.optString(AutomationMessage.kMessageId, null),
                jsonObj.optString(AutomationMessage.kMessageResponseToMessageId, null),
                jsonObj.optString(AutomationMessage.kMessageFromId, null),
                jsonObj.optString(AutomationMessage.kMessageToId, null),
                jsonObj.getJSONObject(AutomationMessage.kMessageData));
    }
}
