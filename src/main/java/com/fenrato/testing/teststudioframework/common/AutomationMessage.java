package com.fenrato.testing.teststudioframework.common;

import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines a message contract containing five items of data: messageId, responseToMessageId,
 * fromId, toId and payload, and implements automatic conversion of a message into a proper
 * JSON structure.
 */
public class AutomationMessage {
    public static final String TAG = "AutomationMessage";

    /**
     * Keys of the JSON form built by toString; the receiving side must parse the same names.
     */
    public static final String kMessageId = "id";
    public static final String kMessageData = "data";
    public static final String kMessageFromId = "fromId";
    public static final String kMessageToId = "toId";
    public static final String kMessageResponseToMessageId = "responseToMessageId";


    /**
     * @param messageId           A unique string Id for this message.
     * @param responseToMessageId A string Id of the message for which the current message is a response.
     * @param fromId              A string representing the application from which this message is send. Can be null.
     * @param toId                A string representing the application to which this message is send. Can be null.
     * @param payload             A JSON object representing the actual message data. Can be null.
     */
    public AutomationMessage(String messageId, String responseToMessageId, String fromId,
                                                     String toId, JSONObject payload) {
        this.messageId = messageId;
        this.responseToMessageId = responseToMessageId;
        this.fromId = fromId;
        this.toId = toId;
        this.payload = payload;
    }

    /**
     * Creates a response to this message with a new unique messageId, this message's Id as
     * responseToMessageId, swapped fromId and toId, and the given payload.
     *
     * @param payload Actual message payload.
     * @return New AutomationMessage object that can be send as a response to this one.
     */
    public AutomationMessage generateResponseWithPayload(JSONObject payload) {
        // The reply gets a fresh random UUID, this message's Id as its responseToMessageId, and
        // swapped fromId and toId so it travels back to the sender.
        return new AutomationMessage(UUID.randomUUID().toString(), this.messageId, this.toId,
                this.fromId, payload);
    }

    @Override
    public String toString() {
        // id and data are always put; org.json drops a key whose value is null, so a null id or
        // payload is simply absent. The other three keys are only added when set.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(kMessageId, this.messageId);
            jsonObj.put(kMessageData, this.payload);
            if (this.toId != null)
                jsonObj.put(kMessageToId, this.toId);
            if (this.fromId != null)
                jsonObj.put(kMessageFromId, this.fromId);
            if (this.responseToMessageId != null)
                jsonObj.put(kMessageResponseToMessageId, this.responseToMessageId);
        } catch (JSONException e) {
            // The keys added before the failure are still returned, so the output can be valid
            // JSON that lacks later fields.
            Log.e(TAG, "An exception occurred while converting a RemoteAutomationMessage to a string.", e);
        }
        return jsonObj.toString();
    }

    public String getMessageId() {
        return messageId;
    }

    public String getResponseToMessageId() {
        return responseToMessageId;
    }

    public String getFromId() {
        return fromId;
    }

    public String getToId() {
        return toId;
    }

    public JSONObject getPayload() {
        return payload;
    }

    private String messageId;
    private String responseToMessageId;
    private String fromId;
    private String toId;
    private JSONObject payload;
}
