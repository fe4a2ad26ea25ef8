package com.fenrato.testingextension;

import android.os.AsyncTask;
import android.util.Log;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.Findable;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instrumentation command handler base class.
 */
public abstract class CommandHandler {

    private static final String TAG = "TestStudioExtension";
    private static final boolean LOCAL_LOGD = false;

    private static void logd(String msg) {
        if (LOCAL_LOGD) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Upper bound in ms for waiting for a queried control to appear, checked every 100 ms.
     */
    private final static long sWaitForControlTimeoutMs = 3000;

    protected final DependencyProvider mDependencyProvider;

    /**
     * Callback used to return execution results to client request.
     */
    public interface Callback {
        /**
         * Passes a result back to the client.
         *
         * @param result the result to pass.
         */
        void reportResult(Result result);
    }

    public CommandHandler(DependencyProvider dependencyProvider) {
        mDependencyProvider = dependencyProvider;
    }

    protected enum ParameterValidity {

        Valid,   // The parameters could be used to run the handler successfully.
        Invalid  // The parameters could not be used to run the handler.
    }

    /**
     * Validates the passed in parameter list.  It is expected that the callback will be called with
     * the result if it is Invalid.
     *
     * @param params   The parameters specified in the request transaction.
     * @param callback The callback used to report an invalid result.
     * @return The validity of the passed in parameters.
     */
    protected abstract ParameterValidity validateParams(JSONObject params, Callback callback);

    /**
     * Extracts derived data from the JSON structure to be used at runtime for the command.  This
     * is intended to be used to reduce the overhead of processing the JSON structure into something
     * more useful for the command.
     *
     * @param params The parameters specified in the request transaction.
     *
     * @return Object representing any derived data.
     */
    protected Object extractOperationParams(JSONObject params) {
        return null;
    }

    /**
     * Updates the findable so that it respects certain derived data required from extractOperationParams.
     *
     * @param original The original constructed findable.
     * @return The updated findable.
     */
    protected Findable updateFindable(Findable original, Object params) {
        return original;
    }

    protected void executeCommandAsync(AutomationMessage command, JSONObject params, Callback callback) {
        // validateParams has already reported the failure through the callback, so nothing more is
        // sent here.
        if (validateParams(params, callback) != ParameterValidity.Valid) {
            return;
        }

        // Every result, including query errors and timeouts, passes through this wrapper. If
        // screenshot is not a boolean, getBoolean throws and the result is sent without a
        // screenshot.
        Callback topCallback = new Callback() {
            @Override
            public void reportResult(Result result) {
                try {
                    if (params.has("screenshot") && params.getBoolean("screenshot")) {
                        result.mHasScreenshot = true;

                        final ActivityWatcher activityWatcher = mDependencyProvider.getSingleton(ActivityWatcher.class);
                        result.mScreenshot = activityWatcher.getScreenshotOfCurrentActivity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.reportResult(result);
            }
        };


        JSONArray query = params.optJSONArray("query");
        // Extracted before the findable is built so updateFindable can use the derived data.
        Object operationParams = extractOperationParams(params);
        if (query != null) {

            final Findable findable;

            try {
                findable = mDependencyProvider.getSingleton(QueryBuilder.class).buildQuery(query);
            } catch (JSONException ex) {
                topCallback.reportResult(new Result(false, ex.getMessage()));
                return;
            } catch (ClassNotFoundException ex) {
                topCallback.reportResult(new Result(false, ex.getMessage()));
                return;
            }

            final Findable updatedFindable = updateFindable(findable, operationParams);

            if (updatedFindable.exists()) {
                performOperation(updatedFindable, operationParams, topCallback);
            }
            else {
                waitForControlThenPerformOperation(updatedFindable, operationParams, topCallback);
            }
        }
        else {
            // Without a query the operation runs with a null Findable, so performOperation
            // overrides must accept null.
            performOperation(null, operationParams, topCallback);
        }
    }

    /**
     * Never calls the callback, so a handler that does not override this leaves the request
     * unanswered.
     */
    protected void performOperation(Findable query, Object params, Callback callback) {
        // Default implementation does nothing.
    }

    protected void waitForControlThenPerformOperation(final Findable target, final Object params, final Callback callback) {
        final ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
        BackgroundTask backgroundTask = new BackgroundTask() {
            @Override
            public Void doInBackground(Void... unused) {
                long waitForNativeControlTime = 0;
                long controlWaitInterval = 100;
                // With 100 ms steps and the 3000 ms limit the loop gives up after 31 sleeps (3100
                // ms). An interrupted sleep does not add to the elapsed time.
                boolean targetExists = target.exists();
                while (!targetExists && waitForNativeControlTime <= sWaitForControlTimeoutMs) {
                    logd("Control does not exist yet");
                    try {
                        threadUtils.sleep(controlWaitInterval);
                        waitForNativeControlTime += controlWaitInterval;
                        targetExists = target.exists();
                    } catch (InterruptedException ex) {
                        logd("Interrupted while waiting for control to appear");
                    }
                }

                if (!targetExists) {
                    logd("Timed out waiting for control to appear");
                    // Both the timeout and the operation run on the background thread, not on the
                    // caller's.
                    callback.reportResult(new Result(false, "Timeout Occurred: View could not be found."));
                } else {
                    performOperation(target, params, callback);
                }
                return null;
            }
        };

        // Polling happens on an AsyncTask so the calling thread is not blocked while waiting.
        threadUtils.executeAsyncTask(backgroundTask, (Void[]) null);
    }

    void postExecuteCommand(AutomationMessage command, JSONObject params) {
        // Default implementation does nothing
    }

    abstract static class BackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        public abstract Void doInBackground(Void... unused);
    }
}
