/*
 * Represents a command outcome and encodes it into the Message sent back to the agent. getMessage
 * builds {"result":{"code","reason"},"params":{...}}, with code 100 for success and 200 for
 * failure, and adds params only when a value or screenshot is present. JSONResult sends a JSON
 * object it was given, as produced by createWithJSONResult. LargeResult writes another Result's
 * JSON to the cache through CacheFileHelper and sends only a marker.
 */
package com.fenrato.testingextension;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.fenrato.testing.executionagent.provider.CacheFileHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {
    public boolean isSuccess;
    public String reason;
    /**
     * A separate flag lets a value be recorded even when it is null; setValue is the only method
     * that sets it.
     */
    private boolean mHasValue;
    private Object mValue;
    /**
     * Protected so subclasses and same-package code can check for a screenshot; the message
     * handler caches such results instead of sending them.
     */
    protected boolean mHasScreenshot;
    protected String mScreenshot;

    public Result(boolean pass, String why) {
        isSuccess = pass;
        reason = why;
        mHasValue = false;
        mValue = null;
        mHasScreenshot = false;
        mScreenshot = null;
    }

    /**
     * Set the {@link Result} value to {@code value}.
     *
     * @param value the result to return
     */
    public void setValue(Object value) {
        mHasValue = true;
        mValue = value;
    }

    Message getMessage() {
        Message msg = Message.obtain();
        msg.what = RemoteAutomation.AUTOMATION_COMMAND_RESULT;
        Bundle data = new Bundle();

        try {
            // Example: a failure with reason "not found" and no value becomes
            // {"result":{"code":200,"reason":"not found"}} with no params key.
            JSONObject result_struct = new JSONObject();
            if (isSuccess) {
                result_struct.put("code", 100);
            } else {
                result_struct.put("code", 200);
            }
            result_struct.put("reason", reason);
            JSONObject response = new JSONObject();
            response.put("result", result_struct);
            JSONObject fields = new JSONObject();
            if (mHasValue) {
                fields.put("value", mValue);
            }
            if (mHasScreenshot) {
                fields.put("screenshot", mScreenshot);
            }
            if (mHasValue || mHasScreenshot) {
                response.put("params", fields);
            }
            data.putString("result", response.toString());
        } catch (JSONException e) {
            // The fallback is hand-written JSON. It keeps the success flag and, on success, the
            // value's toString in quotes, but it replaces the reason with a fixed word and drops
            // any screenshot.
            if (isSuccess) {
                if (mHasValue) {
                    data.putString("result", "{\"result\":{\"code\":100,\"reason\":\"success\"}," +
                            "\"params\":{\"value\":\"" + mValue.toString() + "\"}}");
                } else {
                    data.putString("result", "{\"result\":{\"code\":100,\"reason\":\"success\"}}");
                }
            } else {
                data.putString("result", "{\"result\":{\"code\":200,\"reason\":\"failure\"}}");
            }
        }

        msg.setData(data);
        return msg;
    }

    public static Result SuccessfulResult() {
        return new Result(true, "success");
    }

    public static Result createWithJSONResult(JSONObject encodedResult) {
        JSONObject resultObject = encodedResult.optJSONObject("result");
        if (resultObject == null) {
            throw new IllegalArgumentException("Encoded result must have 'result' key");
        }

        // A missing code counts as 200, which is failure. A missing reason is derived from the
        // code, so {"result":{"code":100}} becomes a success with reason "success".
        int code = resultObject.optInt("code", 200);
        String reason = resultObject.optString("reason", null);
        if (reason == null) {
            reason = code == 100 ? "success" : "failure";
        }

        // The whole encoded object is kept, not just its "result" part, and getMessage later sends
        // it as is.
        return new JSONResult(code == 100, reason, encodedResult);
    }

    public static Result SuccessfulResultWithBooleanParam(String name, boolean value)
            throws JSONException {
        // Example: name "checked" with value true gives
        // {"result":{"reason":"success","code":100},"params":{"checked":true}}, which then goes
        // through createWithJSONResult.
        final String resultFormat = "{\"reason\":\"success\",\"code\":100}";
        final String paramsFormat = "{\"%s\":%b}";
        final String responseFormat = "{\"result\":%s,\"params\":%s}";

        final String paramsJson = String.format(paramsFormat, name, value);
        final String json = String.format(responseFormat, resultFormat, paramsJson);
        return Result.createWithJSONResult(new JSONObject(json));
    }

    /**
     * Stands in for a result too big for the message Bundle. The real result is written to the
     * cache during construction, and only the marker code travels in arg1.
     */
    public static class LargeResult extends Result {
        static final int LARGE_RESULT = 1;
        private static final int NOT_LARGE_RESULT = 0;

        public LargeResult(Context context, Result actualResult) {
            super(true, "success");
            cache(context, actualResult);
        }

        /**
         * The only payload is arg1 = LARGE_RESULT; the real outcome exists only in the cache.
         */
        @Override Message getMessage() {
            Message msg = Message.obtain();
            msg.what = RemoteAutomation.AUTOMATION_COMMAND_RESULT;
            msg.arg1 = LARGE_RESULT;

            return msg;
        }

        private void cache(Context context, Result actualResult) {
            final String serializedMessage = actualResult.getMessage().getData().getString("result");

            ContentResolver contentResolver = context.getContentResolver();
            CacheFileHelper.write(contentResolver, serializedMessage);
        }
    }

    public static class JSONResult extends Result {
        private final JSONObject mJson;

        JSONResult(boolean success, String reason, JSONObject json) {
            super(success, reason);
            mJson = json;
        }

        @Override Message getMessage() {
            Message msg = Message.obtain();
            msg.what = RemoteAutomation.AUTOMATION_COMMAND_RESULT;

            try {
                // Adds an empty params object to the stored JSON itself, so later calls see the
                // change. A JSONException is only printed, and the message is still built.
                if (!mJson.has("params")) {
                    mJson.put("params", new JSONObject());
                }
                JSONObject params = mJson.optJSONObject("params");
                if (mHasScreenshot) {
                    params.put("screenshot", mScreenshot);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Bundle data = new Bundle();
            data.putString("result", mJson.toString());
            msg.setData(data);
            return msg;
        }
    }
}
