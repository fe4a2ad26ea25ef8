/*
 * Declares a single key press sent to a text control.
 */
package com.fenrato.testing.api;

/**
 * Types into text controls.
 */
public interface TextAutomation
{
  void softwarePressKey(Findable control, int keyCode) throws ControlNotFoundException, UnsupportedControlException;
}
