/*
 * Turns a JSON array of query entries into a Findable. Each entry becomes one NativeQuery,
 * appended to a NativeQueryChain in array order. Its first clause is a type clause for a class
 * resolved through ReflectionUtils, followed by clauses built from the entry's properties map and
 * an optional index. The finished chain and the Application singleton's Find go to a
 * FindableBuilder taken from the DependencyProvider. An empty array yields a chain with no
 * queries.
 */
package com.fenrato.testingextension;

import android.util.Log;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ReflectionUtils;
import com.fenrato.testing.api.Application;
import com.fenrato.testing.api.Find;
import com.fenrato.testing.api.Findable;
import com.fenrato.testing.api.FindableBuilder;
import com.fenrato.testing.api.IdClause;
import com.fenrato.testing.api.NativeQuery;
import com.fenrato.testing.api.NativeQueryChain;
import com.fenrato.testing.api.PropertyIsEqualToClause;
import com.fenrato.testing.api.TypeClause;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QueryBuilder {
    /**
     * JSON keys read from each query entry; "class" is also skipped when it appears inside the
     * properties map.
     */
    private static final String ID_KEY = "id";
    private static final String CLASS_KEY = "class";
    private static final String EXACT_CLASS_KEY = "exactClass";
    private static final String PROPERTIES_KEY = "properties";

    private final DependencyProvider mDependencyProvider;

    private static final String TAG = "TestStudioExtension";

    private static void logd(String msg) {
        Log.d(TAG, msg);
    }

    private static void logd(String msg, Throwable t) {
        Log.d(TAG, msg, t);
    }

    QueryBuilder(DependencyProvider dependencyProvider) {
        mDependencyProvider = dependencyProvider;
    }

    Findable buildQuery(JSONArray queryEntries) throws ClassNotFoundException, JSONException {
        NativeQueryChain queryChain = new NativeQueryChain();

        final int numQueries = queryEntries.length();
        for (int i = 0; i < numQueries; i++) {
            // optJSONObject gives null for both a JSON null and any non-object element, so either
            // one aborts the whole build with a JSONException.
            JSONObject queryEntry = queryEntries.optJSONObject(i);
            if (queryEntry == null) {
                throw new JSONException("Query list must not contain null");
            }

            NativeQuery query = new NativeQuery();

            // An entry without "class" gets a type clause for plain View.
            final String targetClassName = queryEntry.optString(CLASS_KEY, "android.view.View");
            final ReflectionUtils reflectionUtils = mDependencyProvider.getSingleton(ReflectionUtils.class);
            final Class targetClass;
            try {
                targetClass = reflectionUtils.getClassWithName(targetClassName);
            } catch (ClassNotFoundException e) {
                // Rethrown with the requested name in the message, keeping the original exception
                // as the cause.
                throw new ClassNotFoundException("Class '" + targetClassName + "' does not exist", e);
            }
            logd("targetClass: " + targetClass);

            @SuppressWarnings("unchecked")
            Class<? extends View> viewClass;
            // A class that resolves but is not a View subclass does not fail the build; it is
            // downgraded to View, so only the type filter is lost.
            if (View.class.isAssignableFrom(targetClass)) {
                viewClass = (Class<? extends View>)targetClass;
            } else {
                Log.d(TAG, "Cannot search for non-View objects; searching for View instead");
                viewClass = View.class;
            }

            // Defaults to false and is passed straight to TypeClause along with the chosen class.
            boolean exactClass = queryEntry.optBoolean(EXACT_CLASS_KEY, false);

            query.clauses.add(TypeClause.createWithType(viewClass, exactClass));

            JSONObject propertyMap = queryEntry.optJSONObject(PROPERTIES_KEY);
            if (propertyMap != null) {
                final Iterator<String> keys = propertyMap.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    // A nested "class" is ignored because the type comes only from the entry's
                    // top-level "class". "id" becomes an IdClause with the value as text, and
                    // every other key becomes an equality clause on that property with its raw
                    // JSON value.
                    if (key.equals(CLASS_KEY)) {
                        continue;
                    } else if (key.equals(ID_KEY)) {
                        final String expectedIdName = propertyMap.optString(key);
                        query.clauses.add(IdClause.createWithExpectedIdName(expectedIdName));
                        continue;
                    }
                    final Object propertyValue = propertyMap.opt(key);
                    query.clauses.add(PropertyIsEqualToClause.createWithPropertyAndValue(
                            mDependencyProvider, key, propertyValue));
                }
            }

            // has() guards the assignment, so an entry without "index" leaves query.index as
            // NativeQuery set it; a present but non-numeric value becomes 0.
            if (queryEntry.has("index")) {
                query.index = queryEntry.optInt("index", 0);
            }

            queryChain.queries.add(query);
        }

        final Find findSource = mDependencyProvider.getSingleton(Application.class).find();

        return mDependencyProvider
                .get(FindableBuilder.class)
                .findableWithFindAndQueryChain(findSource, queryChain);
    }
}
