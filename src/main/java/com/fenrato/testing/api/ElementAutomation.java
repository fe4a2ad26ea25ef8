/*
 * Snapshots the current screen's views as JSON and finds views by identifier.
 */
package com.fenrato.testing.api;

import android.view.View;

import org.json.JSONObject;

public interface ElementAutomation
{
  JSONObject getElements();
  View findViewByIdentifier(int identifier);
}
