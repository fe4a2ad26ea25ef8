/*
 * Receives automation commands from the agent over a Messenger, runs them and sends the outcome
 * back. handleMessage picks the Bundle key and the parser by the protocol fixed at construction.
 * Both parse paths look up a CommandHandler by the command's "cmd" name, and the work is moved off
 * the UI thread before the handler runs. The handler's callback sends the Result to the agent's
 * Messenger and routes screenshot results through a shared cache file. Parse errors are answered
 * with a failing Result, and a lost agent finishes the Instrumentation.
 */
package com.fenrato.testingextension;

import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;
import com.fenrato.testing.executionagent.provider.CacheFileHelper;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;
import com.fenrato.testing.teststudioframework.common.AutomationMessageFactory;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class RemoteAutomationMessageHandler implements Handler.Callback {
    private static final String TAG = "TestStudioExtension";

    private final DependencyProvider mDependencyProvider;
    /**
     * Messenger for every reply; a RemoteException from it is taken to mean the agent has exited.
     */
    private final Messenger mAgentMessenger;
    private final Instrumentation mInstrumentation;
    private int mExecutionAgentProtocol = 0;

    /* package */ RemoteAutomationMessageHandler(DependencyProvider dependencyProvider, int protocol,
            Messenger messenger, Instrumentation instrumentation) {
        mDependencyProvider = dependencyProvider;
        mAgentMessenger = messenger;
        mInstrumentation = instrumentation;
        mExecutionAgentProtocol = protocol;
    }

    @Override public boolean handleMessage(Message msg) {
        Log.v(TAG, "Received message " + msg.toString() + " from automation agent");
        // Only AUTOMATION_COMMAND is handled; any other code is just logged.
        switch (msg.what) {
        case RemoteAutomation.AUTOMATION_COMMAND:
        {
            // Protocol 0 sends plain JSON commands; any other protocol sends automation messages
            if (mExecutionAgentProtocol == 0) {
                final String serializedCommand = msg.getData().getString("command");
                handleAutomationCommand(serializedCommand);
            } else {
                final String serializedCommand = msg.getData().getString("automation-message");
                handleAutomationMessage(serializedCommand);
            }
        }
        break;
        }

        // Returning false lets the Handler run its own handleMessage after this callback, for
        // every message, commands included.
        return false;
    }

    /**
     * Protocol 0 path: the Bundle string is the command JSON itself. It is wrapped in an
     * AutomationMessage whose first four arguments are null and whose last is that JSON.
     */
    private void handleAutomationCommand(String serializedCommand) {
        try
        {
            if (serializedCommand == null) {
                throw new IllegalStateException("Missing command param.");
            }
            final JSONObject originalCommand = new JSONObject(serializedCommand);
            final AutomationMessage command = new AutomationMessage(null,
                    null, null, null, originalCommand);
            // getString throws JSONException when "cmd" is missing; that case is reported as a
            // failure, like a null command or an unknown name.
            final String action = originalCommand.getString("cmd");

            final CommandHandler handler = CommandHandlers.handlerForCommand(action);
            if (handler == null) {
                throw new IllegalStateException("Unrecognized command: " + action);
            }
            // A missing or JSON-null "params" becomes an empty object, but a "params" value that
            // is present and not an object yields null.
            final JSONObject params = !originalCommand.isNull("params") ?
                    originalCommand.optJSONObject("params") : new JSONObject();

            executeCommandInBackgroundThread(command, handler, params);
        }
        catch (IllegalStateException e) { reportFailure("Error parsing command", e); }
        catch (JSONException e) { reportFailure("Error parsing command", e); }
    }

    /**
     * The whole string is parsed by AutomationMessageFactory, and the command JSON is taken from
     * its payload; the rest matches handleAutomationCommand.
     */
    private void handleAutomationMessage(String serializedCommand) {
        try
        {
            if (serializedCommand == null) {
                throw new IllegalStateException("Missing command param.");
            }

            Log.v(TAG, "Automation command: " + serializedCommand);
            final AutomationMessage command = AutomationMessageFactory
                    .messageWithJSONString(serializedCommand);
            final JSONObject originalCommand = command.getPayload();
            final String action = originalCommand.getString("cmd");

            final CommandHandler handler = CommandHandlers.handlerForCommand(action);
            if (handler == null) {
                throw new IllegalStateException("Unrecognized command: " + action);
            }
            final JSONObject params = !originalCommand.isNull("params") ?
                    originalCommand.optJSONObject("params") : new JSONObject();

            executeCommandInBackgroundThread(command, handler, params);
        }
        catch (IllegalStateException e) { reportFailure("Error parsing AutomationMessage", e); }
        catch (JSONException e) { reportFailure("Error parsing AutomationMessage", e); }
    }

    private void executeCommandInBackgroundThread(final AutomationMessage command,
            final CommandHandler handler, final JSONObject params) {
        ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
        // On a worker thread the command runs inline. From the UI thread it is handed to an
        // AsyncTask through ThreadUtils, so doInBackground runs it off that thread.
        if (threadUtils.executingOnUIThread()) {
            // We are executing on UI thread. Kick an async job
            threadUtils.executeAsyncTask(new AsyncTask<Void, Void, Void>() {
                @Override protected Void doInBackground(Void... objects) {
                    executeCommand(command, handler, params);
                    return null;
                }
            });
        } else {
            executeCommand(command, handler, params);
        }
    }

    private void executeCommand(final AutomationMessage command, final CommandHandler handler,
            final JSONObject params) {
        // The reply is sent before postExecuteCommand runs; a failed send skips postExecuteCommand
        // and finishes the instrumentation instead.
        handler.executeCommandAsync(command, params, new CommandHandler.Callback() {
            @Override public void reportResult(Result result) {
                try
                {
                    // A screenshot result goes to the shared cache through the content resolver.
                    // The agent then gets only a bare notice carrying LargeResult's marker in
                    // arg1, so the bulky data stays out of the message bundle.
                    if (result.mHasScreenshot) {
                        // Takes the full JSON string that the result's own getMessage put under
                        // "result", so the cached text matches what a normal reply would carry.
                        final String serializedMessage = result.getMessage().getData()
                                .getString("result");

                        final Context context = mInstrumentation.getContext();
                        final ContentResolver contentResolver = context.getContentResolver();
                        CacheFileHelper.write(contentResolver, serializedMessage);

                        final Message msg = Message.obtain();
                        msg.what = RemoteAutomation.AUTOMATION_COMMAND_RESULT;
                        msg.arg1 = Result.LargeResult.LARGE_RESULT;

                        mAgentMessenger.send(msg);
                    }
                    else {
                        mAgentMessenger.send(result.getMessage());
                    }
                    handler.postExecuteCommand(command, params);
                }
                catch (RemoteException e) {
                    Log.d(TAG, "Test Studio agent has exited. Shutting down.", e);
                    // Finishing with result code 0 and an empty Bundle ends the run once the agent
                    // can no longer receive replies.
                    mInstrumentation.finish(0, new Bundle());
                }
            }
        });
    }

    /**
     * Logs the cause and sends a failing Result whose reason is the exception message; a null
     * message leaves the reply without a reason key, since JSONObject.put drops null values.
     */
    private void reportFailure(String logMessage, Exception e) {
        Log.d(TAG, logMessage, e);
        try {
            mAgentMessenger.send(new Result(false, e.getMessage()).getMessage());
        } catch (RemoteException e1) {
            Log.d(TAG, "Test Studio agent has exited. Shutting down.", e1);
            mInstrumentation.finish(0, new Bundle());
        }
    }
}
