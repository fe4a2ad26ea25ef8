/*
 * Drives command handlers against the stub app through the agent's command channel. It checks both
 * the replies and the app state they leave, reading that state back with android.getPropertyValue.
 * Each test starts from a fresh launch over protocol 0 without a screenshot. Code 100 marks
 * success and 200 failure, and the reason text is asserted exactly or by prefix.
 */
package com.fenrato.testingextension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.fenrato.testing.ThreadUtils;
import com.fenrato.testing.api.HighlightHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

import stubs.agent.Agent;

public class ActingOnControlsTest extends AgentTestCase {
    /**
     * Months count from zero on DatePicker, so this March date reads back as month 2.
     */
    private static final String DATE = "2024-03-15 10:20:30.000";

    @Before
    public void launchApp() throws Exception {
        launch(Agent.REMOTE_AUTOMATION, 0, false);
    }

    /**
     * The query is a JSON array literal inserted raw, and the property name is quoted. The value
     * comes back as its JSON type, so numbers compare against int literals.
     */
    private Object property(String query, String property) throws Exception {
        return command("android.getPropertyValue", "{'query':" + query + ",'property':'" + property + "'}")
                .getJSONObject("params").get("value");
    }

    /**
     * The view with id message is where the app writes what its listeners saw, such as "Ready" or
     * "Row 2 clicked".
     */
    private String status() throws Exception {
        return (String) property("[{'properties':{'id':'message'}}]", "text");
    }

    /**
     * webCommand is a whole nested command object with its own cmd and params, inserted unquoted.
     */
    private JSONObject web(String query, String webCommand) throws Exception {
        return command("android.automateWeb", "{'query':" + query + ",'webCommand':" + webCommand + "}");
    }

    @Test
    public void getPropertyValueReadsTheGetter() throws Exception {
        assertEquals("Ready", status());
        // Leaving out the property param fails with 200 instead of reading some default.
        assertEquals(200, code(command("android.getPropertyValue", "{'query':[{'properties':{'id':'message'}}]}")));
    }

    @Test
    public void pressSoftwareKeyTypesIntoTextFieldsOnly() throws Exception {
        // The prefix stops right after keyCode, so each call appends a code and the closing brace.
        String field = "{'query':[{'properties':{'id':'edit'}}],'keyCode':";
        assertEquals(100, code(command("android.pressSoftwareKey", field + KeyEvent.KEYCODE_H + "}")));
        assertEquals(100, code(command("android.pressSoftwareKey", field + KeyEvent.KEYCODE_I + "}")));
        assertEquals("hi", property("[{'properties':{'id':'edit'}}]", "text"));

        JSONObject button = command("android.pressSoftwareKey", "{'query':[{'properties':{'id':'button1'}}],'keyCode':30}");
        assertTrue(reason(button).startsWith("Target control does not take text input"));
        // A keyCode given as a string instead of a number is refused with 200.
        assertEquals(200, code(command("android.pressSoftwareKey", field + "'x'}")));
    }

    @Test
    public void pressHardwareKeyReachesTheFocusedField() throws Exception {
        // The software key press puts "h" in the field first. The two hardware keys carry no
        // query, so they land after it, giving "hab".
        assertEquals(100, code(command("android.pressSoftwareKey", "{'query':[{'properties':{'id':'edit'}}],'keyCode':" + KeyEvent.KEYCODE_H + "}")));
        assertEquals(100, code(command("android.pressHardwareKey", "{'keyCode':" + KeyEvent.KEYCODE_A + "}")));
        assertEquals(100, code(command("android.pressHardwareKey", "{'keyCode':" + KeyEvent.KEYCODE_B + "}")));
        assertEquals("hab", property("[{'properties':{'id':'edit'}}]", "text"));
        assertEquals("Command missing keyCode", reason(command("android.pressHardwareKey", "{}")));
    }

    @Test
    public void selectRowTellsTheAppsListeners() throws Exception {
        // The row index reaches both the app's click listener and the list's checked position
        // unchanged: 2 gives "Row 2 clicked" and checkedItemPosition 2.
        assertEquals(100, code(command("android.selectRow", "{'query':[{'properties':{'id':'list'}}],'row':2}")));
        assertEquals("Row 2 clicked", status());
        assertEquals(2, property("[{'properties':{'id':'list'}}]", "checkedItemPosition"));

        // On the control with id custom, group picks the group and row picks the child within it.
        assertEquals(100, code(command("android.selectRow", "{'query':[{'properties':{'id':'custom'}}],'group':1,'row':2}")));
        assertEquals("Group 1 child 2 clicked", status());
    }

    @Test
    public void selectRowPastTheEndIsReported() throws Exception {
        String missing = "Could not find row for specified position";
        // Row 2 succeeds above and row 3 fails here, so the list holds rows 0 to 2.
        assertEquals(missing, reason(command("android.selectRow", "{'query':[{'properties':{'id':'list'}}],'row':3}")));
        // Group 1 accepts child 2 but group 0 does not, so the groups hold different child counts.
        assertEquals(missing, reason(command("android.selectRow", "{'query':[{'properties':{'id':'custom'}}],'group':0,'row':2}")));
        // A group on a plain list, or a row on a button, fails with 200.
        assertEquals(200, code(command("android.selectRow", "{'query':[{'properties':{'id':'list'}}],'group':0,'row':0}")));
        assertEquals(200, code(command("android.selectRow", "{'query':[{'properties':{'id':'button1'}}],'row':0}")));
    }

    @Test
    public void setDateShowsOnEachDateControl() throws Exception {
        // %s takes each widget's simple class name in turn.
        String params = "{'query':[{'class':'android.widget.%s'}],'date_local':'" + DATE + "'}";
        for (String control : new String[] {"DatePicker", "TimePicker", "CalendarView"}) {
            assertEquals(100, code(command("android.setDate", String.format(params, control))));
        }

        assertEquals(2024, property("[{'class':'android.widget.DatePicker'}]", "year"));
        assertEquals(2, property("[{'class':'android.widget.DatePicker'}]", "month"));
        assertEquals(15, property("[{'class':'android.widget.DatePicker'}]", "dayOfMonth"));
        assertEquals(10, property("[{'class':'android.widget.TimePicker'}]", "hour"));
        assertEquals(20, property("[{'class':'android.widget.TimePicker'}]", "minute"));
        // The date is read as a Number so either Integer or Long passes. SimpleDateFormat parses
        // in the default time zone, so the match shows date_local is read as local time.
        long shown = ((Number) property("[{'class':'android.widget.CalendarView'}]", "date")).longValue();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).parse(DATE).getTime(), shown);
    }

    @Test
    public void setDateRejectsBadDatesAndOtherControls() throws Exception {
        // A date in any other layout than the pattern above is refused.
        assertEquals("android.setDate called with invalid date",
                reason(command("android.setDate", "{'query':[{'class':'android.widget.DatePicker'}],'date_local':'15/03/2024'}")));
        JSONObject button = command("android.setDate", "{'query':[{'properties':{'id':'button1'}}],'date_local':'" + DATE + "'}");
        assertTrue(reason(button).startsWith("Target control does not support android.setDate"));
    }

    @Test
    public void highlightByQueryOrIdentifierThenCancel() throws Exception {
        String byQuery = "{'query':[{'properties':{'id':'button1'}}]}";
        assertEquals(100, code(command("ctrl.highlightElement", byQuery)));
        // Only one highlight may be active. A second request, even for the same view, is refused
        // until a cancel.
        assertEquals("There is already an active Highlight.", reason(command("ctrl.highlightElement", byQuery)));
        assertEquals(100, code(command("ctrl.highlightElement", "{'cancel':true}")));
        // A cancel with nothing active is refused rather than ignored.
        assertEquals("There is no Highlight to cancel.", reason(command("ctrl.highlightElement", "{'cancel':true}")));

        // The removed overlay's host draws on while the marker is the background of a view that had none.
        View status = currentActivity().findViewById(android.R.id.message);
        View host = currentActivity().findViewById(android.R.id.button1);
        // The slots hold, in order, highlight, removeHighlight() and removeHighlight(status).
        boolean[] results = new boolean[3];
        // postSync runs the block on the main looper and waits for it, since HighlightHelper works
        // on live views.
        new ThreadUtils().postSync(new Handler(Looper.getMainLooper()), () -> {
            results[0] = HighlightHelper.INSTANCE.highlight(status);
            // Stands in for one draw pass of the button's tree while the status marker is still
            // set.
            host.getViewTreeObserver().dispatchOnPreDraw();
            results[1] = HighlightHelper.INSTANCE.removeHighlight();
            results[2] = HighlightHelper.INSTANCE.removeHighlight(status);
        });
        assertArrayEquals(new boolean[] {true, false, true}, results);
        assertNull(status.getBackground());

        // Sent raw because getElements takes no params, and the command helper always adds them.
        mAgent.send("{\"cmd\":\"ctrl.getElements\"}");
        // elements[0] is the root, its first child the screen layout, and this array holds the
        // screen's own children.
        JSONArray screen = new JSONObject(mAgent.resultOf(mAgent.nextReply())).getJSONObject("params")
                .getJSONArray("elements").getJSONObject(0).getJSONArray("children").getJSONObject(0).getJSONArray("children");
        // The third child of the screen is the button, and its identifier is the view's hashCode.
        int button = screen.getJSONObject(2).getInt("identifier");
        // The identifier is passed as a string, not a number.
        assertEquals(100, code(command("ctrl.highlightElement", "{'identifier':'" + button + "'}")));
        assertEquals(100, code(command("ctrl.highlightElement", "{'cancel':true}")));

        // identifier and query are mutually exclusive, even when the query is empty.
        assertEquals("HighlightElement command has both identifier and query params",
                reason(command("ctrl.highlightElement", "{'identifier':'" + button + "','query':[{}]}")));
    }

    @Test
    public void automateWebRunsTheCommandInThePage() throws Exception {
        String webView = "[{'class':'android.webkit.WebView'}]";
        String title = "{'cmd':'web.getProperty','params':{'query':[{'id':'title'}],'property':'textContent'}}";
        // The page's own reply comes back nested in params.value.
        assertEquals("Welcome", web(webView, title).getJSONObject("params").getString("value"));

        // Setting the input's value and reading it back shows both web commands reach the same
        // page state.
        assertEquals(100, code(web(webView, "{'cmd':'web.setProperty','params':{'query':[{'id':'name'}],'property':'value','value':'Ann'}}")));
        assertEquals("Ann", web(webView, "{'cmd':'web.getProperty','params':{'query':[{'id':'name'}],'property':'value'}}")
                .getJSONObject("params").getString("value"));

        assertEquals("android.automateWeb webCommand missing from object.", reason(command("android.automateWeb", "{'query':" + webView + "}")));
        // A query that matches a non-web control is refused before the web command runs.
        assertEquals("Query did not find web browser control", reason(web("[{'properties':{'id':'button1'}}]", title)));
    }
}
