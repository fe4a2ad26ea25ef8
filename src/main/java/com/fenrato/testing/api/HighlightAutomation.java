/*
 * Marks a control, found by query or by identifier, and clears that mark.
 */
package com.fenrato.testing.api;

public interface HighlightAutomation
{
  boolean highlight(Findable query) throws ControlNotFoundException;

  boolean highlight(int identifier) throws ControlNotFoundException;

  boolean removeHighlight() throws ControlNotFoundException;
}
