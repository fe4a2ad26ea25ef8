package com.fenrato.testingextension;

import android.util.Log;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ActivityWatcher;
import com.fenrato.testing.api.Findable;
import com.fenrato.testing.teststudioframework.common.AutomationMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs validation, builds the target findable from the "query" array and calls performOperation,
 * adding a screenshot to the result when requested.
 */
public abstract class NonReportingCommandHandler extends CommandHandler {

	private static final String TAG = "NonReportingCommandHandler";

	public NonReportingCommandHandler(DependencyProvider dependencyProvider) {
		super(dependencyProvider);
	}

	@Override
	protected void executeCommandAsync(AutomationMessage command, final JSONObject params, final Callback callback) {
		
		ParameterValidity paramValidity = this.validateParams(params, callback);
		if(paramValidity != ParameterValidity.Valid){
			// the error has already been reported so we can simply return.
			return;
		}

		// if the screenshot flag was set, wrap the client callback
		// and take a screenshot before reporting the results
		Callback topCallback = new Callback(){
			@Override
			public void reportResult(Result result) {
				// The screenshot is taken when the result is reported, not when the command
				// starts.
				if (params.optBoolean("screenshot")) {
					//add an explicit flag to the Result body, so we don't have problems
					//with any client that has been already taking screenshots
					//as a part of his command so that those are not reported twice
					result.mHasScreenshot = true;
					ActivityWatcher activityWatcher = mDependencyProvider.getSingleton(ActivityWatcher.class);
					result.mScreenshot = activityWatcher.getScreenshotOfCurrentActivity();
				}
				callback.reportResult(result);
			}
		};

		JSONArray queryParam = params.optJSONArray("query");
		Object opParams = extractOperationParams(params);

		if(queryParam != null){
			Findable targetControl = null;
			try {
				// build the query
				QueryBuilder qb = mDependencyProvider.getSingleton(QueryBuilder.class);
				targetControl = qb.buildQuery(queryParam);
			} catch (JSONException | ClassNotFoundException e) {
				// A query that fails to build is only logged. A null findable continues on to
				// updateFindable and performOperation, which then decide how to report it.
				Log.e(TAG, "Unable to build query.", e);
			}

			Findable updatedFindable = updateFindable(targetControl, opParams);
			performOperation(updatedFindable, opParams, topCallback);
		}
		else{
			performOperation(null, opParams, topCallback);	
		}
	}
}
