package com.fenrato.testing.api;

/**
 * Thrown where a script cannot be run in a web view or gives no readable answer.
 */
public class JavascriptException extends Exception
{
  public JavascriptException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
