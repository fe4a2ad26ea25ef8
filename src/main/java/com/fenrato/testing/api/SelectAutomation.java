package com.fenrato.testing.api;

/**
 * Selects rows of lists and spinners; IndexOutOfBoundsException where the row is not there.
 */
public interface SelectAutomation
{
  void setSelection(Findable control, int row) throws ControlNotFoundException, UnsupportedControlException;

  void setSelection(Findable control, int group, int row) throws ControlNotFoundException, UnsupportedControlException;
}
