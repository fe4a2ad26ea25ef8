/*
 * Acts as a launch trampoline for the instrumentation. When started with ACTION_AUTOMATE, it
 * copies the automation action, a reply Messenger, a screenshot flag and a protocol number from
 * the intent extras into a Bundle and starts MobileTestingInstrumentation with that Bundle as its
 * arguments. Any other action is only logged, and the activity finishes right away in both cases,
 * so it shows no UI of its own.
 */
package com.fenrato.testingextension;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

public class EntryPoint extends Activity {

    static final String TAG = "EntryPoint";
    /**
     * Also gates the verbose logging in ElementVisibleCommandHandler.
     */
    static final boolean LOCAL_LOGV = true;
    
    public static final String ACTION_AUTOMATE = "com.fenrato.testing.ACTION_AUTOMATE";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        
        if (ACTION_AUTOMATE.equals(action)) {
        	// A missing extra yields null, which is forwarded unchanged in the bundle.
        	String automationAction = intent.getStringExtra("com.fenrato.teststudio.EXTRA_AUTOMATION_ACTION");

            if (LOCAL_LOGV) Log.v(TAG, "Received ACTION_AUTOMATE");
            if (LOCAL_LOGV) Log.v(TAG, "Automation extra: " + automationAction);
        
            final Messenger messenger = intent.getParcelableExtra("com.fenrato.teststudio.EXTRA_AUTOMATION_MESSENGER");
            // Absent extras fall back to false and 0.
            final boolean takeScreenshot = intent.getBooleanExtra("com.fenrato.teststudio.EXTRA_TAKE_SCREENSHOT", false);
            final int protocol = intent.getIntExtra("com.fenrato.teststudio.EXTRA_EXECUTION_AGENT_PROTOCOL", 0);
            final Bundle b = new Bundle();
            b.putString(RemoteAutomation.ARGUMENT_AUTOMATION_ACTION, automationAction);
            b.putParcelable(RemoteAutomation.ARGUMENT_AUTOMATION_MESSENGER, messenger);
            // The screenshot flag is stored under the same key name as the intent extra, not under
            // a RemoteAutomation constant.
            b.putBoolean("com.fenrato.teststudio.EXTRA_TAKE_SCREENSHOT", takeScreenshot);
            b.putInt(RemoteAutomation.EXECUTION_AGENT_PROTOCOL, protocol);
            // The bundle arrives as the arguments of MobileTestingInstrumentation.onCreate; no
            // profiling file is requested.
            startInstrumentation(new ComponentName(this, MobileTestingInstrumentation.class), null, b);
        } else {
            if (LOCAL_LOGV) Log.v(TAG, "Received unexpected action " + action);
        }     
        
        // Runs on both branches, so the trampoline never stays on screen.
        finish();
	}
}
