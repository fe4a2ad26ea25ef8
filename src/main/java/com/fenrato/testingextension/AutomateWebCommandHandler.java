/*
 * Runs a web command inside a web view that a native query locates. executeCommandAsync checks the
 * params and wraps the caller's callback so that a screenshot is attached when "screenshot" is
 * true. It then builds a Findable from "query" and moves the work off the UI thread when called on
 * it. webExecuteScript either runs performOperation at once or lets CommandHandler poll for the
 * control first. performOperation waits for the page (and, if the web command has its own query,
 * for that element), runs the wrapped script, and reports the reply as JSON or as a raw value.
 */
package com.fenrato.testingextension;

import android.util.Log;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.Findable;
import com.fenrato.testing.api.JavascriptException;
import com.fenrato.testing.api.UnsupportedControlException;
import com.fenrato.testing.api.WebView;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command handler that executes a JS script against a web view.
 */

@HandlesCommand("android.automateWeb")
class AutomateWebCommandHandler extends CommandHandler {

    /**
     * Upper bound for the page wait in performOperation. With the 500 ms interval the loop can run
     * 11 times, since 5000 still passes the <= check and the loop stops only at 5500.
     */
    private final static long sWaitForBrowserTimeoutMs = 5000;
    private static final String TAG = "TestStudioExtension";
    /**
     * While this is false, both logd overloads log nothing.
     */
    private static final boolean LOCAL_LOGD = false;

    private static void logd(String msg) {
        if (LOCAL_LOGD) {
            Log.d(TAG, msg);
        }
    }

    private static void logd(String msg, Throwable t) {
        if (LOCAL_LOGD) {
            Log.d(TAG, msg, t);
        }
    }

    AutomateWebCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {
        if (params == null) {
            callback.reportResult(new Result(false, "web.executeScript missing params"));
            return ParameterValidity.Invalid;
        }
        JSONArray query = params.optJSONArray("query");
        if (query == null) {
            callback.reportResult(new Result(false, "web.executeScript missing query for native browser control"));
            return ParameterValidity.Invalid;
        }
        JSONObject webMessage = params.optJSONObject("webCommand");
        if (webMessage == null) {
            callback.reportResult(new Result(false, "android.automateWeb webCommand missing from object."));
            return ParameterValidity.Invalid;
        }
        return ParameterValidity.Valid;
    }

    @Override
    protected Params extractOperationParams(JSONObject params) {
        JSONObject webMessage = params.optJSONObject("webCommand");

        JSONObject webParams = webMessage.optJSONObject("params");
        JSONArray webQuery = null;
        if (webParams != null) {
            webQuery = webParams.optJSONArray("query");
        }

        String formattedJS = String.format("app_telerik_testing_js_agent.executeMessage(%s);", webMessage.toString());
        logd("web.executeScript executing script '" + formattedJS + "'");
        return new Params(formattedJS, webQuery);
    }

    @Override
    protected void executeCommandAsync(final AutomationMessage command, final JSONObject params, final Callback callback) {
        if (validateParams(params, callback) != ParameterValidity.Valid) {
            return;
        }

        final Params operationParams = extractOperationParams(params);

        // If getBoolean throws because "screenshot" is not a boolean, the stack trace is printed
        // and the result is still reported, without a screenshot.
        Callback topCallback = new Callback() {
            @Override
            public void reportResult(Result result) {
                try {
                    if (params.has("screenshot") && params.getBoolean("screenshot")) {
                        result.mHasScreenshot = true;

                        final ActivityWatcher activityWatcher = mDependencyProvider.getSingleton(ActivityWatcher.class);
                        result.mScreenshot = activityWatcher.getScreenshotOfCurrentActivity();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.reportResult(result);
            }
        };

        final Findable target;

        try {
            JSONArray query = params.optJSONArray("query");
            target = mDependencyProvider.getSingleton(QueryBuilder.class).buildQuery(query);
        } catch (JSONException ex) {
            // Query build failures also go through topCallback, so an error result gets a
            // screenshot when one is requested.
            topCallback.reportResult(new Result(false, ex.getMessage()));
            return;
        } catch (ClassNotFoundException ex) {
            topCallback.reportResult(new Result(false, ex.getMessage()));
            return;
        }

        ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
        // performOperation sleeps between polls, so running it here would block the UI thread.
        if (threadUtils.executingOnUIThread()) {
            threadUtils.postToBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    webExecuteScript(target, operationParams, topCallback);
                }
            });
        } else {
            webExecuteScript(target, operationParams, topCallback);
        }
    }

    private void webExecuteScript(Findable target, final Params operationParams,
                                  final Callback callback) {
        // When the control is missing, the CommandHandler version polls every 100 ms for up to
        // 3000 ms in an AsyncTask. It reports a timeout failure if the control never appears.
        if(target.exists()) {
            performOperation(target, operationParams, callback);
        }
        else {
            waitForControlThenPerformOperation(target, operationParams, callback);
        }
    }
    
    @Override
    protected void performOperation(Findable query, Object params, Callback callback) {
        // params must be the Params object built by extractOperationParams.
        Params operationParams = (Params) params;

        String script = operationParams.script;
        JSONArray webQuery = operationParams.webQuery;

        WebView.Builder wvBuilder = mDependencyProvider.get(WebView.Builder.class);
        WebView foundWebView = wvBuilder.createWithFindable(query);

        ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
        try {
            long waitForBrowserTime = 0;
            long loadWaitInterval = 500;
            boolean pageIsReady = false;
            // Starts as true whenever a web query exists, so the loop cannot end early before the
            // element check has succeeded at least once.
            boolean waitingForTargetControl = webQuery != null;
            // The body always sleeps 500 ms before the first readyState check. Once the time limit
            // is passed, the script below runs whether or not the page or element became ready.
            do {
                try {
                    threadUtils.sleep(loadWaitInterval);
                    waitForBrowserTime += loadWaitInterval;
                    final String readyState = foundWebView.callJavascript("document.readyState");

                    // "interactive" counts as ready, so the script may run once the document is
                    // parsed, before its subresources finish loading.
                    pageIsReady = "complete".equals(readyState) || "interactive".equals(readyState);

                    if (pageIsReady && webQuery != null) {
                        String jsTargetExists = "app_telerik_testing_js_agent.elementExists(" + webQuery.toString() + ");";
                        String targetExistsString = foundWebView.callJavascript(jsTargetExists);
                        // parseBoolean gives true only for "true" (any case); a null or any other
                        // reply counts as not found.
                        boolean targetExists = Boolean.parseBoolean(targetExistsString);

                        if (targetExists) {
                            waitingForTargetControl = false;
                        } else {
                            waitingForTargetControl = true;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } while ((!pageIsReady || waitingForTargetControl) && waitForBrowserTime <= sWaitForBrowserTimeoutMs);

            // Reply handling: null gives a plain success; a JSON object string goes through
            // Result.createWithJSONResult; any other text, e.g. "42", becomes the value of a
            // success result.
            String jsonString = foundWebView.callJavascript(script);

            Result result = new Result(true, "success");
            if (jsonString != null) {
                try {
                    JSONObject jsonResult = new JSONObject(jsonString);
                    result = Result.createWithJSONResult(jsonResult);
                }
                catch (JSONException jex) {
                    result.setValue(jsonString);
                }
            }
            callback.reportResult(result);
        }
        catch (JavascriptException ex) {
            logd("Error executing javascript", ex);

            callback.reportResult(new Result(
                    false,
                    "Error executing script: " + ex.getMessage()));
        }
        catch (UnsupportedControlException cex) {
            callback.reportResult(new Result(false, "Query did not find web browser control"));
        }
    }

    /**
     * Carries the formatted script and the optional web query from extractOperationParams to
     * performOperation.
     */
    private static class Params {
        Params(String script, JSONArray webQuery) {
            this.script = script;
            this.webQuery = webQuery;
        }

        String script;
        JSONArray webQuery;
    }
}
