package com.fenrato.testing.api;

/**
 * Thrown where a query finds no control.
 */
public class ControlNotFoundException extends Exception
{
  private final Findable mFindable;

  public ControlNotFoundException(String message, Findable findable)
  {
    super(message);
    mFindable = findable;
  }
}
