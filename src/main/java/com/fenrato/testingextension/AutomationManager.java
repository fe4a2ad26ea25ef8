/*
 * Links the instrumented app to an execution agent through Android Messengers. Instrument_OnCreate
 * must run first: for the remote-automation action it stores the agent's Messenger and creates a
 * local Messenger. The local Messenger's Handler passes incoming messages to
 * RemoteAutomationMessageHandler. Instrument_OnStart then reports the launch, optionally with a
 * screenshot, and hands the local Messenger to the agent so it can send commands back. The two
 * send methods forward to these Messengers and only log a RemoteException.
 */
package com.fenrato.testingextension;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ScreenshotHelper;
import com.fenrato.testing.executionagent.provider.CacheFileHelper;

class AutomationManager {
  static final String TAG = "TestStudioExtension";

  private static final boolean LOCAL_LOGV = true;

  private MobileTestingInstrumentation mInstrumentation;
  private Messenger mAgentMessenger = null;
  private Messenger mAppUnderTestMessenger = null;
  private final DependencyProvider mDependencyProvider;

  /**
   * Stays false unless the remote-automation branch reads the launch extra.
   */
  private Boolean mTakeScreenshotOnStart = false;

  AutomationManager(DependencyProvider dependencyProvider) {
    mDependencyProvider = dependencyProvider;
  }

  public void Instrument_OnCreate(Bundle arguments, MobileTestingInstrumentation instrumentation) {
    Log.v(TAG, "Instrument_OnCreate");
    mInstrumentation = instrumentation;

    String automationAction = arguments.getString(RemoteAutomation.ARGUMENT_AUTOMATION_ACTION);
    int executionAgentProtocol = arguments.getInt(RemoteAutomation.EXECUTION_AGENT_PROTOCOL);
    // Only this action sets up the messengers and the screenshot flag.
    if (RemoteAutomation.AUTOMATION_ACTION_REMOTE_AUTOMATION.equals(automationAction)) {
      mAgentMessenger = arguments.getParcelable(RemoteAutomation.ARGUMENT_AUTOMATION_MESSENGER);
      Handler.Callback callback = new RemoteAutomationMessageHandler(mDependencyProvider, executionAgentProtocol, this.mAgentMessenger, instrumentation);
      // Handler(Callback) binds to the Looper of the thread that calls Instrument_OnCreate.
      Handler appMessageHandler = new Handler(callback);
      mAppUnderTestMessenger = new Messenger(appMessageHandler);

      mTakeScreenshotOnStart = arguments.getBoolean("com.fenrato.teststudio.EXTRA_TAKE_SCREENSHOT");
    }
  }

  public void Instrument_OnStart(final Activity entryActivity) {
    Log.v(TAG, "Instrument_OnStart");

    if (mTakeScreenshotOnStart) {
      // runOnMainSync runs the capture on the main thread and blocks the caller until
      // launchCompleted inside it has returned.
      mInstrumentation.runOnMainSync(new Runnable() {
        @Override
        public void run() {
          String screenshotBase64 = ScreenshotHelper.convertToBase64(ScreenshotHelper.takeScreenshot(entryActivity));

          Log.d(MobileTestingInstrumentation.TAG, screenshotBase64 != null ? "Screenshot OK" : "Screenshot FAIL");

          launchCompleted(screenshotBase64);
        }
      });
    } else {
      launchCompleted(null);
    }
  }

  private void launchCompleted(String screenshot) {
    Result launchResult = new Result(true, "success");
    if (screenshot != null) {
      launchResult.mHasScreenshot = true;
      launchResult.mScreenshot = screenshot;
    }

    // The "result" string is taken from the Result's own Message data and forwarded by one of the
    // two routes below.
    String launchSuccessResult = launchResult.getMessage().getData().getString("result");

    Message message = Message.obtain();
    message.what = RemoteAutomation.LAUNCH_COMPLETED;

    Bundle b = new Bundle();
    b.putParcelable("com.fenrato.teststudio.AUTOMATION_COMMAND_MESSENGER", this.mAppUnderTestMessenger);
    // Gives the agent the Messenger it should send commands to, together with protocol version 1.
    b.putInt("com.fenrato.teststudio.AUTOMATION_COMMAND_MESSENGER_PROTOCOL", 1);

    // Results with a screenshot are passed through the cache file instead of the bundle
    if (launchResult.mHasScreenshot) {
      ContentResolver cr = this.getInstrumentation().getContext().getContentResolver();
      CacheFileHelper.write(cr, launchSuccessResult);

      // Tells the agent to read the result from the cache file instead of the "result" key.
      message.arg1 = Result.LargeResult.LARGE_RESULT;
    }
    else {
      b.putString("result", launchSuccessResult);
    }

    message.setData(b);
    try {
      // A RemoteException here is only logged, so the launch report is not retried.
      mAgentMessenger.send(message);
      Log.d(TAG, "Sent successful launch message to automation agent");
    } catch (RemoteException ex) {
      Log.d(TAG, "Error sending message to automation agent", ex);
    }
  }

  public MobileTestingInstrumentation getInstrumentation() {
    return mInstrumentation;
  }

  public void setInstrumentation(MobileTestingInstrumentation instrumentation) {
    mInstrumentation = instrumentation;
  }

  public void sendRemoteMessage(Message msg) {
    try {
      mAgentMessenger.send(msg);
    } catch (RemoteException e) {
      Log.e(TAG, "ping error", e);
    }
  }

  public void sendLocalMessage(Message msg) {
    try {
      mAppUnderTestMessenger.send(msg);
    } catch (RemoteException e) {
      Log.e(TAG, "ping error", e);
    }
  }
}
