package com.fenrato.testingextension;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fenrato.testing.api.ActivityWatcher;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.agent.Agent;
import stubs.app.AppUnderTestActivity;

/**
 * Starts the extension as the agent does and talks to it through the command Messenger.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestCase {
    protected Agent mAgent;

    protected android.os.Message launch(String action, int protocol, boolean screenshot) throws Exception {
        AppUnderTestActivity.install();
        mAgent = new Agent();
        mAgent.launch(action, protocol, screenshot);
        return Agent.ABORT_AUTOMATION.equals(action) ? null : mAgent.nextReply();
    }

    /** Sends the text, single quotes standing for double ones, and returns the reply's JSON. */
    protected JSONObject send(String text) throws Exception {
        mAgent.send(text == null ? null : text.replace('\'', '"'));
        return new JSONObject(mAgent.resultOf(mAgent.nextReply()));
    }

    protected JSONObject command(String cmd, String params) throws Exception {
        return send("{'cmd':'" + cmd + "','params':" + params + "}");
    }

    protected static int code(JSONObject reply) throws JSONException {
        return reply.getJSONObject("result").getInt("code");
    }

    protected static String reason(JSONObject reply) throws JSONException {
        return reply.getJSONObject("result").getString("reason");
    }

    protected static Activity currentActivity() {
        return PluginDependencies.getRunningDependencyProvider().getSingleton(ActivityWatcher.class).getCurrentActivity();
    }

    /** A successful reply through the cache file, whose screenshot is a PNG of the app's window. */
    protected void assertScreenshotReply(android.os.Message reply) throws Exception {
        assertEquals(1, reply.arg1);
        String text = mAgent.resultOf(reply);
        JSONObject result = new JSONObject(text);
        // The cache file holds this reply alone, nothing of a longer one written before it.
        assertEquals(text, result.toString());
        assertEquals(100, code(result));
        byte[] png = Base64.decode(result.getJSONObject("params").getString("screenshot"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(currentActivity().getWindow().getDecorView().getWidth(), image.getWidth());
        assertEquals(currentActivity().getWindow().getDecorView().getHeight(), image.getHeight());
    }
}
