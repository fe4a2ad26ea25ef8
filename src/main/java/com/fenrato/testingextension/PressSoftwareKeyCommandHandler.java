/*
 * Handles "android.pressSoftwareKey". It requires a query array and an integer keyCode, then asks
 * the TextAutomation singleton to press that key on the targeted control. It reports success, or
 * the message of a ControlNotFoundException or UnsupportedControlException.
 */
package com.fenrato.testingextension;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ControlNotFoundException;
import com.fenrato.testing.api.Findable;
import com.fenrato.testing.api.TextAutomation;
import com.fenrato.testing.api.UnsupportedControlException;

import org.json.JSONException;
import org.json.JSONObject;

@HandlesCommand("android.pressSoftwareKey")
class PressSoftwareKeyCommandHandler extends CommandHandler {

	PressSoftwareKeyCommandHandler(DependencyProvider dependencyProvider) {
		super(dependencyProvider);
	}

	@Override
	protected ParameterValidity validateParams(JSONObject params,
			Callback callback) {
		if (params == null) {
			callback.reportResult(new Result(false,
					"android.pressSoftwareKey missing params"));
			return ParameterValidity.Invalid;
		}

		// The checks run in order and return on the first problem, so only one error is reported
		// per command.
		if (params.optJSONArray("query") == null) {
			callback.reportResult(new Result(false,
					"android.pressSoftwareKey missing query param"));
			return ParameterValidity.Invalid;
		}

		if (!params.has("keyCode")) {
			callback.reportResult(new Result(false,
					"android.pressSoftwareKey missing keyCode param"));
			return ParameterValidity.Invalid;
		} else {
			try {
				// getInt accepts a number or a numeric string such as "66" and throws for "abc";
				// its value is discarded because the call serves only as a check.
				params.getInt("keyCode");
			} catch (JSONException e) {
				callback.reportResult(new Result(false,
						"android.pressSoftwareKey has invalid keyCode param"));
				return ParameterValidity.Invalid;
			}
		}

		return ParameterValidity.Valid;
	}

	@Override
	protected Object extractOperationParams(JSONObject params) {
		// For a keyCode that passed validation this yields the same number, whereas an invalid one
		// would fall back to 0.
		return params.optInt("keyCode");
	}

	@Override
	protected void performOperation(Findable targetControl,
			Object operationParams, Callback callback) {

		TextAutomation textAutomation = mDependencyProvider
				.getSingleton(TextAutomation.class);
		// The unboxing relies on extractOperationParams returning an Integer.
		int keyCode = (Integer) operationParams;

		try {
			textAutomation.softwarePressKey(targetControl, keyCode);
			callback.reportResult(Result.SuccessfulResult());
		} catch (ControlNotFoundException ex) {
			callback.reportResult(new Result(false, ex.getMessage()));
		} catch (UnsupportedControlException ex) {
			callback.reportResult(new Result(false, ex.getMessage()));
		}
	}
}
