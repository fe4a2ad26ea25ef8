package com.fenrato.testing.api;

import java.util.Date;

/**
 * Sets a date or time on a date picker, time picker or calendar view.
 */
public interface DateAutomation
{
  void setDate(Findable control, Date date) throws ControlNotFoundException, UnsupportedControlException;
}
