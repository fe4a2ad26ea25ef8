package com.fenrato.testing.api;

/**
 * Thrown where the found control cannot take the action asked of it.
 */
public class UnsupportedControlException extends Exception
{
  private final Findable mFindable;

  public UnsupportedControlException(String message, Findable findable)
  {
    super(message);
    mFindable = findable;
  }
}
