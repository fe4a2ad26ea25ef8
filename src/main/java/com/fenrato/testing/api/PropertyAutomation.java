package com.fenrato.testing.api;

import android.view.View;

/**
 * Reads a named property of a control through its getter.
 */
public interface PropertyAutomation
{
  Object getPropertyValue(Findable control, String property) throws ControlNotFoundException;

  Object getPropertyValue(View view, String property);
}
