/*
 * Handles "android.getPropertyValue". It checks that params hold a "query" array and a non-empty
 * "property" string, hands the property name on as the operation parameter, and reports the value
 * returned by the PropertyAutomation singleton. It extends CommandHandler directly rather than
 * NonReportingCommandHandler.
 */
package com.fenrato.testingextension;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ControlNotFoundException;
import com.fenrato.testing.api.Findable;
import com.fenrato.testing.api.PropertyAutomation;

import org.json.JSONArray;
import org.json.JSONObject;

@HandlesCommand("android.getPropertyValue")
class GetPropertyValueCommandHandler extends CommandHandler {
	GetPropertyValueCommandHandler(DependencyProvider dependencyProvider) {
		super(dependencyProvider);
	}

	@Override
	protected ParameterValidity validateParams(JSONObject params, Callback callback) {
		ParameterValidity result;
		if(params == null){
			callback.reportResult(new Result(false, "Get property value command missing params"));
			result = ParameterValidity.Invalid;
		} else{
			JSONArray query = params.optJSONArray("query");
			if (query == null) {
				callback.reportResult(new Result(false,
						"Get property value command missing target control query"));
				result = ParameterValidity.Invalid;
			} else {
				// The null fallback makes an absent key yield null, and the check below also
				// rejects an empty string; a non-string value such as 5 is accepted as "5".
				String property = params.optString("property", null);
				if (property == null || property.length() == 0) {
					callback.reportResult(new Result(false,
							"Get property value command missing property name"));
					result = ParameterValidity.Invalid;
				} else {
					result = ParameterValidity.Valid;
				}
			}
		}
		
		return result;
	}

	@Override
	protected Object extractOperationParams(JSONObject params) {
		// The property name becomes the operationParams that performOperation casts back to
		// String.
		return params.optString("property", null);
	}

	@Override
	protected void performOperation(Findable targetControl, Object operationParams, Callback callback) {
		try {
			String property = (String)operationParams;
			
			// The singleton is fetched on each call rather than kept in a field.
			PropertyAutomation propertyAutomation = mDependencyProvider.getSingleton(PropertyAutomation.class);
			Object value = propertyAutomation.getPropertyValue(targetControl, property);

			Result result = new Result(true, "success");
			// The value is attached as returned, whatever its type.
			result.setValue(value);
			callback.reportResult(result);
		} catch (ControlNotFoundException ex) {
			callback.reportResult(new Result(false, ex.getMessage()));
		}
	}
}
