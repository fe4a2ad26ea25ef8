/*
 * Tests how replies and messages are encoded, without launching the app. A Result is rendered into
 * the JSON its Message carries under "result". An AutomationMessage is written with toString and
 * read back through AutomationMessageFactory.
 */
package com.fenrato.testingextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testing.teststudioframework.common.AutomationMessageFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private static JSONObject json(Result result) throws JSONException {
        // The reply text sits in the Message's data Bundle under "result".
        return new JSONObject(result.getMessage().getData().getString("result"));
    }

    @Test
    public void resultCarriesCodeReasonAndParamsOnlyWhenSet() throws Exception {
        JSONObject failure = json(new Result(false, "broken"));
        assertEquals(200, failure.getJSONObject("result").getInt("code"));
        assertEquals("broken", failure.getJSONObject("result").getString("reason"));
        // A failure with no value set writes no params key at all.
        assertFalse(failure.has("params"));

        Result valued = Result.SuccessfulResult();
        valued.setValue("text");
        // The screenshot fields are set directly, so this checks the encoding alone, without
        // capturing a screen.
        valued.mHasScreenshot = true;
        valued.mScreenshot = "png";
        JSONObject success = json(valued);
        assertEquals(100, success.getJSONObject("result").getInt("code"));
        assertEquals("text", success.getJSONObject("params").getString("value"));
        assertEquals("png", success.getJSONObject("params").getString("screenshot"));
        // Every result Message is sent with what set to AUTOMATION_COMMAND_RESULT.
        assertEquals(RemoteAutomation.AUTOMATION_COMMAND_RESULT, valued.getMessage().what);
    }

    @Test
    public void jsonResultKeepsTheAgentFormAndDerivesWhatIsMissing() throws Exception {
        // A result object with no code counts as a failure with the reason "failure". Its params
        // are still written, but empty.
        Result withoutCode = Result.createWithJSONResult(new JSONObject("{\"result\":{}}"));
        assertFalse(withoutCode.isSuccess);
        assertEquals("failure", withoutCode.reason);
        assertTrue(json(withoutCode).getJSONObject("params").length() == 0);

        Result flag = Result.SuccessfulResultWithBooleanParam("exists", true);
        assertTrue(flag.isSuccess);
        assertTrue(json(flag).getJSONObject("params").getBoolean("exists"));

        // JSON with no "result" key is refused outright instead of being read as a failure.
        assertThrows(IllegalArgumentException.class, () -> Result.createWithJSONResult(new JSONObject("{}")));
    }

    @Test
    public void automationMessageSurvivesItsJsonForm() throws Exception {
        AutomationMessage sent = new AutomationMessage("m1", "m0", "agent", "app", new JSONObject("{\"cmd\":\"x\"}"));
        // Every field, from the four ids to the data, must come back unchanged after the round
        // trip.
        AutomationMessage read = AutomationMessageFactory.messageWithJSONString(sent.toString());

        assertEquals("m1", read.getMessageId());
        assertEquals("m0", read.getResponseToMessageId());
        assertEquals("agent", read.getFromId());
        assertEquals("app", read.getToId());
        assertEquals("x", read.getPayload().getString("cmd"));

        // Null ids are left out by toString and read back as null, while empty data survives as an
        // empty object.
        AutomationMessage bare = AutomationMessageFactory.messageWithJSONString(new AutomationMessage(null, null, null, null, new JSONObject()).toString());
        assertNull(bare.getFromId());
        assertEquals(0, bare.getPayload().length());
        // Text that is not JSON throws rather than giving a message with no fields.
        assertThrows(JSONException.class, () -> AutomationMessageFactory.messageWithJSONString("not json"));
    }
}
