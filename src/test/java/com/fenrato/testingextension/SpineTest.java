/*
 * Runs the launch and message path end to end: launch, abort, both protocols, malformed input,
 * screenshots, subscriptions, close and the dependency provider. Protocol 0 sends the command
 * object itself. Protocol 1 wraps it in a message with id, fromId and data. Each test launches for
 * itself because the arguments differ, and some launch twice to switch protocol.
 */
package com.fenrato.testingextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Message;

import com.fenrato.testing.api.FindableBuilder;

import org.json.JSONObject;
import org.junit.Test;

import stubs.agent.Agent;
import stubs.am.ShadowInstrumentationRun;
import stubs.app.AppUnderTestActivity;

public class SpineTest extends AgentTestCase {

    @Test
    public void launchStartsTheAppAndHandsOverTheCommandMessenger() throws Exception {
        // launch returns the launch reply itself, which carries the messenger the agent sends
        // commands to.
        Message launched = launch(Agent.REMOTE_AUTOMATION, 0, false);

        assertEquals(Agent.LAUNCH_COMPLETED, launched.what);
        assertEquals(0, launched.arg1);
        assertNotNull(launched.getData().getParcelable("com.fenrato.teststudio.AUTOMATION_COMMAND_MESSENGER"));
        // The launch reply also carries a result, and it succeeds.
        assertEquals(100, code(new JSONObject(mAgent.resultOf(launched))));
        assertTrue(currentActivity() instanceof AppUnderTestActivity);
    }

    @Test
    public void launchWithScreenshotSendsItThroughTheCacheFile() throws Exception {
        // Asking for a screenshot at launch makes the launch reply itself the cache-file
        // screenshot reply.
        assertScreenshotReply(launch(Agent.REMOTE_AUTOMATION, 0, true));
    }

    @Test
    public void abortEndsTheInstrumentationWithoutLaunching() throws Exception {
        launch(Agent.ABORT_AUTOMATION, 0, false);

        // Waits up to 15000 ms for the instrumentation to finish and expects a cancelled result.
        assertEquals(Integer.valueOf(Activity.RESULT_CANCELED), ShadowInstrumentationRun.awaitFinish(15000));
        // No reply comes within 500 ms, so abort sends none at all.
        assertNull(mAgent.nextReply(500));
    }

    @Test
    public void commandsRunOverBothProtocols() throws Exception {
        launch(Agent.REMOTE_AUTOMATION, 0, false);
        JSONObject reply = command("android.elementExists", "{'query':[{'class':'android.widget.Button'}]}");
        assertTrue(reply.getJSONObject("params").getBoolean("exists"));

        // A second launch switches the protocol, and the same query answers under the wrapped
        // form.
        launch(Agent.REMOTE_AUTOMATION, 1, false);
        reply = send("{'id':'7','fromId':'ui','data':{'cmd':'android.elementExists','params':{'query':[{'class':'android.widget.Button'}]}}}");
        assertTrue(reply.getJSONObject("params").getBoolean("exists"));
    }

    @Test
    public void malformedCommandsAreAnsweredWithTheReason() throws Exception {
        launch(Agent.REMOTE_AUTOMATION, 0, false);
        assertEquals("Missing command param.", reason(send(null)));
        // Text that is not JSON fails with 200. Only the code is asserted, since the reason is
        // whatever the parser reports.
        assertEquals(200, code(send("{not json")));
        assertEquals("No value for cmd", reason(send("{'params':{}}")));
        assertEquals("Unrecognized command: android.fly", reason(send("{'cmd':'android.fly'}")));

        launch(Agent.REMOTE_AUTOMATION, 1, false);
        assertEquals("Missing command param.", reason(send(null)));
        // A JSON array is refused because a message must be an object.
        assertEquals(200, code(send("[]")));
        // Under protocol 1, a message without data fails before any command is looked up.
        assertEquals("No value for data", reason(send("{'id':'m1','fromId':'a'}")));
        assertEquals("No value for cmd", reason(send("{'id':'1','data':{}}")));
    }

    @Test
    public void screenshotCommandRepliesThroughTheCacheFile() throws Exception {
        launch(Agent.REMOTE_AUTOMATION, 0, false);
        mAgent.send("{\"cmd\":\"coreApi.screenshot\",\"params\":{\"screenshot\":true}}");
        assertScreenshotReply(mAgent.nextReply());
    }

    @Test
    public void subscriptionsAreKeyedOnTheSender() throws Exception {
        launch(Agent.REMOTE_AUTOMATION, 1, false);
        String subscribe = "{'id':'1','fromId':'spine','data':{'cmd':'ctrl.subscribe'}}";
        String unsubscribe = "{'id':'2','fromId':'spine','data':{'cmd':'ctrl.unsubscribe'}}";

        assertEquals(100, code(send(subscribe)));
        // A second subscribe from the same fromId is refused, since the id is already held.
        assertEquals("Unable to subscribe.", reason(send(subscribe)));
        assertEquals(100, code(send(unsubscribe)));
        assertEquals("Unable to unsubscribe.", reason(send(unsubscribe)));
        // Messages without fromId can neither subscribe nor unsubscribe.
        assertEquals("Unable to subscribe.", reason(send("{'id':'3','data':{'cmd':'ctrl.subscribe'}}")));
        assertEquals("Unable to unsubscribe.", reason(send("{'id':'4','data':{'cmd':'ctrl.unsubscribe'}}")));
    }

    @Test
    public void closeRepliesThenFinishesTheInstrumentation() throws Exception {
        launch(Agent.REMOTE_AUTOMATION, 0, false);
        mAgent.send("{\"cmd\":\"android.close\"}");
        Message reply = mAgent.nextReply();

        // The close reply is sent with what set to APPLICATION_CLOSED before the instrumentation
        // finishes.
        assertEquals(Agent.APPLICATION_CLOSED, reply.what);
        assertEquals(100, code(new JSONObject(mAgent.resultOf(reply))));
        // After a close, the instrumentation finishes with result 0, unlike the cancelled result
        // of an abort.
        assertEquals(Integer.valueOf(0), ShadowInstrumentationRun.awaitFinish(15000));
    }

    @Test
    public void providerKeepsOneSingletonPerTypeAndMakesOtherObjectsAnew() throws Exception {
        launch(Agent.REMOTE_AUTOMATION, 0, false);
        com.fenrato.testing.DependencyProvider provider = PluginDependencies.getRunningDependencyProvider();

        // getSingleton hands back the same instance on every call for a type.
        assertTrue(provider.getSingleton(QueryBuilder.class) == provider.getSingleton(QueryBuilder.class));
        // get builds a new object on each call.
        assertFalse(provider.get(FindableBuilder.class) == provider.get(FindableBuilder.class));
    }
}
