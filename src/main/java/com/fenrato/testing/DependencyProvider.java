package com.fenrato.testing;

import android.app.Instrumentation;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the objects the extension runs with. An interface resolves to the class of its name with
 * "Impl" appended, so implementations can stay package-private; each class is made through its
 * constructor taking this provider, or else through its no-argument one.
 */
public class DependencyProvider
{
  private final Map<Class<?>, Object> mSingletons = new HashMap<Class<?>, Object>();

  public DependencyProvider(Instrumentation instrumentation)
  {
    mSingletons.put(Instrumentation.class, instrumentation);
  }

  /**
   * A new object on every call.
   */
  public <T> T get(Class<T> type)
  {
    try
    {
      Class<?> implementation = type.isInterface() ? Class.forName(type.getName() + "Impl") : type;
      Object instance;
      try
      {
        Constructor<?> constructor = implementation.getDeclaredConstructor(DependencyProvider.class);
        constructor.setAccessible(true);
        instance = constructor.newInstance(this);
      }
      catch (NoSuchMethodException e)
      {
        Constructor<?> constructor = implementation.getDeclaredConstructor();
        constructor.setAccessible(true);
        instance = constructor.newInstance();
      }
      return type.cast(instance);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot create " + type.getName(), e);
    }
  }

  /**
   * One object per type, made on first use. Handlers ask for these from several threads.
   */
  public synchronized <T> T getSingleton(Class<T> type)
  {
    Object singleton = mSingletons.get(type);
    if (singleton == null)
    {
      singleton = get(type);
      mSingletons.put(type, singleton);
    }
    return type.cast(singleton);
  }
}
