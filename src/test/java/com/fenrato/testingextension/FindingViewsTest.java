/*
 * Checks how queries locate views. elementExists and elementVisible report on controls in the stub
 * app, and ctrl.getElements returns the view tree through the cache file. Class matching,
 * exactClass, property comparison, index and chained entries are each tried against known screen
 * content. A query is a JSON array of entries, each later entry searched inside the view the one
 * before it matched. Some tests change the view tree on the main looper through
 * ThreadUtils.postSync while a command waits on another thread.
 */
package com.fenrato.testingextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrato.testing.ThreadUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stubs.agent.Agent;

public class FindingViewsTest extends AgentTestCase {

    @Before
    public void launchApp() throws Exception {
        launch(Agent.REMOTE_AUTOMATION, 0, false);
    }

    private boolean exists(String query) throws Exception {
        // Reads only params.exists, so a failed reply would throw here rather than read false.
        return command("android.elementExists", "{'query':" + query + "}").getJSONObject("params").getBoolean("exists");
    }

    private boolean visible(String text) throws Exception {
        return command("android.elementVisible", "{'query':[{'properties':{'text':'" + text + "'}}]}")
                .getJSONObject("params").getBoolean("isVisible");
    }

    @Test
    public void elementExistsAnswersForPresentAndAbsentControls() throws Exception {
        assertTrue(exists("[{'properties':{'id':'button1'}}]"));
        assertFalse(exists("[{'properties':{'id':'button2'}}]"));
        assertFalse(exists("[{'class':'android.widget.NoSuchWidget'}]"));
        // A command with no query at all fails with 200 instead of answering false.
        assertEquals(200, code(command("android.elementExists", "{}")));
    }

    @Test
    public void elementVisibleIsFalseForGoneInvisibleAndTransparentControls() throws Exception {
        // Three controls hidden in different ways each read as not visible, while the shown "Go"
        // button reads as visible.
        assertTrue(visible("Go"));
        assertFalse(visible("Gone"));
        assertFalse(visible("Invisible"));
        assertFalse(visible("Transparent"));
    }

    @Test
    public void getElementsListsTheScreenThroughTheCacheFile() throws Exception {
        mAgent.send("{\"cmd\":\"ctrl.getElements\"}");
        Message reply = mAgent.nextReply();
        // arg1 1 means the reply text went through the cache file rather than inline.
        assertEquals(1, reply.arg1);

        JSONObject params = new JSONObject(mAgent.resultOf(reply)).getJSONObject("params");
        assertTrue(params.has("navHash"));
        // elements[0] is the root FrameLayout, its first child the screen, and the screen's first
        // child the status text.
        JSONObject content = params.getJSONArray("elements").getJSONObject(0);
        assertEquals("android.widget.FrameLayout", content.getString("type"));
        JSONObject screen = content.getJSONArray("children").getJSONObject(0);
        JSONObject status = screen.getJSONArray("children").getJSONObject(0);
        // typeChain joins the class and each superclass up to Object with "::".
        assertEquals("android.widget.TextView::android.view.View::java.lang.Object", status.getString("typeChain"));
        assertEquals(android.R.id.message, status.getJSONObject("properties").getInt("mID"));
        // A control's identifier equals its view's hashCode, so the agent can name a control found
        // in a listing.
        assertEquals(screen.getJSONArray("children").getJSONObject(2).getInt("identifier"),
                currentActivity().findViewById(android.R.id.button1).hashCode());

        // A screenshot reply right after the large element listing checks that the shared cache
        // file is rewritten for each reply.
        mAgent.send("{\"cmd\":\"coreApi.screenshot\",\"params\":{\"screenshot\":true}}");
        assertScreenshotReply(mAgent.nextReply());
    }

    @Test
    public void screenshotOptionAppliesToAnyCommand() throws Exception {
        // screenshot is honoured as a param of an ordinary command, not only of
        // coreApi.screenshot.
        mAgent.send("{\"cmd\":\"android.elementExists\",\"params\":{\"query\":[{}],\"screenshot\":true}}");
        assertScreenshotReply(mAgent.nextReply());
    }

    @Test
    public void waitingCommandsFindALateControlAndTimeOutOnAMissingOne() throws Exception {
        // Sent raw so the test can change the screen before it waits for the reply.
        mAgent.send("{\"cmd\":\"android.getPropertyValue\",\"params\":{\"query\":[{\"properties\":{\"text\":\"Late\"}}],\"property\":\"text\"}}");
        // The pause lets the command start waiting for a control that does not exist yet.
        Thread.sleep(300);
        new ThreadUtils().postSync(new Handler(Looper.getMainLooper()), () -> {
            TextView late = new TextView(currentActivity());
            late.setText("Late");
            ((ViewGroup) currentActivity().findViewById(android.R.id.message).getParent()).addView(late);
        });
        // The reply arrives only after the late view is added, which shows the command keeps
        // searching until it appears.
        JSONObject found = new JSONObject(mAgent.resultOf(mAgent.nextReply()));
        assertEquals("Late", found.getJSONObject("params").getString("value"));

        JSONObject missing = command("android.getPropertyValue", "{'query':[{'properties':{'text':'Never'}}],'property':'text'}");
        // A control that never appears ends in this timeout reason instead of a wait with no end.
        assertEquals("Timeout Occurred: View could not be found.", reason(missing));
    }

    @Test
    public void queriesPassOverAChildThatReadsAsNull() throws Exception {
        // A child that reads as null off the UI thread, as one does for a moment while that thread
        // grows or clears the group's array.
        new ThreadUtils().postSync(new Handler(Looper.getMainLooper()), () -> {
            // The anonymous group is added first in the screen, so a search meets it before
            // button1.
            ViewGroup changing = new ViewGroup(currentActivity()) {
                // ViewGroup declares onLayout abstract, and this group needs no layout of its own.
                @Override
                protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                }

                @Override
                public View getChildAt(int index) {
                    // The real child is returned only on the main looper and null anywhere else,
                    // so the query's background search meets a null child.
                    return Looper.myLooper() == Looper.getMainLooper() ? super.getChildAt(index) : null;
                }
            };
            // The group reports one child, while the search thread reads that child as null.
            changing.addView(new TextView(currentActivity()));
            ((ViewGroup) currentActivity().findViewById(android.R.id.message).getParent()).addView(changing, 0);
        });
        // The search still reaches button1 after the group, so the null child is passed over
        // rather than ending the search.
        assertTrue(exists("[{'properties':{'id':'button1'}}]"));
    }

    @Test
    public void queryClassMatchesSubclassesUnlessExact() throws Exception {
        // "Go" is a Button, which extends TextView, so a plain class entry matches subclasses.
        assertTrue(exists("[{'class':'android.widget.TextView','properties':{'text':'Go'}}]"));
        // exactClass demands the view's own class, so TextView no longer matches the Button.
        assertFalse(exists("[{'class':'android.widget.TextView','exactClass':true,'properties':{'text':'Go'}}]"));
        assertTrue(exists("[{'class':'android.widget.Button','exactClass':true,'properties':{'text':'Go'}}]"));
    }

    @Test
    public void queryPropertiesCompareByTextAndByNumber() throws Exception {
        // Empty text matches an empty field, so an empty value is still compared rather than
        // skipped.
        assertTrue(exists("[{'properties':{'id':'edit','text':''}}]"));
        // The number 1 matches the float alpha 1.0, so numbers compare by value, not by text.
        assertTrue(exists("[{'properties':{'id':'button1','alpha':1}}]"));
        assertFalse(exists("[{'properties':{'id':'button1','text':'Stop'}}]"));
    }

    @Test
    public void queryIndexPicksAmongMatchesInTreeOrder() throws Exception {
        // %d is the index among all TextView matches, counted in tree order from 0.
        String textOf = "{'query':[{'class':'android.widget.TextView','index':%d}],'property':'text'}";
        assertEquals("Ready", command("android.getPropertyValue", String.format(textOf, 0)).getJSONObject("params").getString("value"));
        // Index 2 picks "Go", so one other TextView match lies between the status and the button.
        assertEquals("Go", command("android.getPropertyValue", String.format(textOf, 2)).getJSONObject("params").getString("value"));
    }

    @Test
    public void queryChainSearchesInsideThePreviousMatch() throws Exception {
        assertTrue(exists("[{'properties':{'id':'list'}},{'properties':{'text':'Green'}}]"));
        // Green is in the list but not inside the custom control, so later entries search only
        // within the earlier match.
        assertFalse(exists("[{'properties':{'id':'custom'}},{'properties':{'text':'Green'}}]"));
        // A view is not found inside itself, since the chain searches only descendants.
        assertFalse(exists("[{'properties':{'id':'list'}},{'properties':{'id':'list'}}]"));
        // The button has no child views, so even the base View class finds nothing inside it.
        assertFalse(exists("[{'properties':{'id':'button1'}},{'class':'android.view.View'}]"));
    }
}
