/*
 * Handles android.setDate by requiring a query array and a date_local string, parsing that string
 * into a Date and passing it to the DateAutomation singleton for the found control. Parsing
 * happens twice, once to validate and once to extract the operation param, each time with a new
 * formatter.
 */
package com.fenrato.testingextension;

import android.util.Log;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.api.ControlNotFoundException;
import com.fenrato.testing.api.DateAutomation;
import com.fenrato.testing.api.Findable;
import com.fenrato.testing.api.UnsupportedControlException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@HandlesCommand("android.setDate")
class SetDateCommandHandler extends CommandHandler {
    /**
     * Logs parse failures at warning level, under a tag of its own.
     */
    private static void logw(String msg, Throwable t) {
        Log.w("TelerikMobileTesting", msg, t);
    }

    SetDateCommandHandler(DependencyProvider dependencyProvider) {
        super(dependencyProvider);
    }

    @Override
    protected ParameterValidity validateParams(JSONObject params, Callback callback) {
        if (params == null) {
            callback.reportResult(new Result(false, "android.setDate missing params"));
            return ParameterValidity.Invalid;
        }

        // Unlike android.selectRow, the query here must be a JSON array; a string query fails this
        // check.
        final JSONArray query = params.optJSONArray("query");
        if (query == null) {
            callback.reportResult(new Result(false, "android.setDate missing query param"));
            return ParameterValidity.Invalid;
        }

        final String jsDate = params.optString("date_local", null);
        if (jsDate == null) {
            callback.reportResult(new Result(false, "android.setDate missing date param"));
            return ParameterValidity.Invalid;
        }

        final Date dateVal = parseDate(jsDate);
        if (dateVal == null) {
            callback.reportResult(new Result(false, "android.setDate called with invalid date"));
            return ParameterValidity.Invalid;
        }

        return ParameterValidity.Valid;
    }

    private Date parseDate(String jsDate) {
        // The pattern is a four-digit year, month, day, a literal space, 24-hour time and
        // milliseconds. Parsing uses the device's default time zone and SimpleDateFormat's default
        // lenient mode, so out-of-range fields roll over instead of failing.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS",
                Locale.US);
        Date date;
        try {
            // DateFormat.parse(String) throws ParseException when no date can be read from the
            // start of the text. That case returns null, which validateParams turns into an
            // invalid-date failure.
            date = dateFormat.parse(jsDate);
        } catch (ParseException e) {
            logw("Error parsing date", e);
            date = null;
        }
        return date;
    }

    @Override
    protected Object extractOperationParams(JSONObject params) {
        final String jsDate = params.optString("date_local", null);
        return parseDate(jsDate);
    }

    /**
     * Expects params to be a Date. Lookup and unsupported-control errors become failing Results
     * carrying the exception's message.
     */
    @Override
    protected void performOperation(Findable target, Object params, Callback callback) {
        Date date = (Date)params;
        DateAutomation dateAutomation = mDependencyProvider.getSingleton(DateAutomation.class);

        try {
            dateAutomation.setDate(target, date);
            callback.reportResult(Result.SuccessfulResult());
        } catch (ControlNotFoundException e) {
            callback.reportResult(new Result(false, e.getMessage()));
        } catch (UnsupportedControlException e) {
            callback.reportResult(new Result(false, e.getMessage()));
        }
    }
}
