/*
 * Answers "android.elementVisible" by resolving the query to a View and reporting "isVisible". The
 * flag is true only when the view is VISIBLE, has alpha above zero (checked only on Honeycomb and
 * later) and has an on-screen rectangle that overlaps the window's visible display frame. A
 * missing params object or query array is reported as a failure before any lookup happens.
 */
package com.fenrato.testingextension;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.Findable;

import org.json.JSONArray;
import org.json.JSONObject;

@HandlesCommand("android.elementVisible")
public class ElementVisibleCommandHandler extends NonReportingCommandHandler {
	
	private static final String TAG = "ElementVisibleCommandHandler";

	ElementVisibleCommandHandler(DependencyProvider dependencyProvider) {
		super(dependencyProvider);
	}
	
	@Override
	protected ParameterValidity validateParams(JSONObject params, Callback callback) {
		ParameterValidity result;
		if(params == null){
			callback.reportResult(new Result(false, "Command elementVisible has missing params."));
			result = ParameterValidity.Invalid;
		} else{
			// The optJSONArray call yields null for an absent key or a non-array value, and both
			// cases are rejected.
			JSONArray query = params.optJSONArray("query");
			if(query == null){
				callback.reportResult(new Result(false, "Command elementVisible has missing target control query."));
				result = ParameterValidity.Invalid;
			}
			else{
				result = ParameterValidity.Valid;
			}
		}
		
		return result;
	}

	@Override
	protected void performOperation(Findable targetControlFindable,
			Object opParams, Callback callback) {
		try{
			boolean isVisible = isVisibleView(targetControlFindable);

			Result result = Result.SuccessfulResultWithBooleanParam("isVisible", isVisible);
			callback.reportResult(result);
		} catch(Exception ex){
			// Any exception from lookup or measuring is turned into a failed result with its
			// message.
			callback.reportResult(new Result(false, ex.getMessage()));
		}	
	}
	
	private boolean isVisibleView(Findable targetControlFindable){
		// A null Findable gives a null view, which leaves visible at false.
		View targetControl = targetControlFindable != null
				? targetControlFindable.evaluateQuery() : null;
		boolean visible = false;
		
		if (targetControl != null) {
			Rect windowRect = new Rect();
			Rect controlRect = new Rect();
			// Both rectangles are filled in screen coordinates, so they can be compared directly.
			targetControl.getWindowVisibleDisplayFrame(windowRect);
			targetControl.getGlobalVisibleRect(controlRect);

			// visible only if shown, not fully transparent and inside the window frame
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				visible = targetControl.getVisibility() == View.VISIBLE
						&& targetControl.getAlpha() > 0
						&& controlRect.intersect(windowRect);
			else
				visible = targetControl.getVisibility() == View.VISIBLE
						&& controlRect.intersect(windowRect);

			// LOCAL_LOGV is a compile-time constant in EntryPoint, so this block is kept or
			// dropped as a whole.
			if (EntryPoint.LOCAL_LOGV) {
				Log.i(TAG, "Rect(left, top - right, bottom)");
				Log.i(TAG, String.format("Window %s", windowRect.toString()));
				// Rect.intersect overwrites controlRect with the overlap when one exists, so this
				// logs the clipped rectangle: window (0,63-1080,1920) and control
				// (0,1800-1080,2000) log as (0,1800-1080,1920).
				Log.i(TAG, String.format("Control %s", controlRect.toString()));

				Log.i(TAG,
						String.format("Control width: %d px",
								targetControl.getWidth()));
				Log.i(TAG,
						String.format("Control height: %d px",
								targetControl.getHeight()));
			}
		}
		
		return visible;
	}
}
