package com.fenrato.testing;

/**
 * Looks classes up by name, for queries that name the class of a control.
 */
public class ReflectionUtils
{
  public Class getClassWithName(String className) throws ClassNotFoundException
  {
    return Class.forName(className);
  }

  /**
   * Compares names, so it works for classes that may be absent on older devices.
   */
  public boolean instanceOf(Object object, String className)
  {
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
    {
      if (type.getName().equals(className))
      {
        return true;
      }
    }
    return false;
  }
}
