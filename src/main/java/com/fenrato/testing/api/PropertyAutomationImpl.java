/*
 * Reads a property of a view by calling its public no-argument getter through reflection. The
 * Findable overload finds the view on the caller's thread, throws when there is none, then reads
 * the value on the UI thread through ThreadUtils.postSync, which waits; the View overload reads on
 * whatever thread calls it.
 */
package com.fenrato.testing.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

import java.lang.reflect.Method;

class PropertyAutomationImpl implements PropertyAutomation
{
  private static final String TAG = "TestStudioApi.PropertyAutomation";

  private final DependencyProvider mDependencyProvider;

  PropertyAutomationImpl(DependencyProvider dependencyProvider)
  {
    mDependencyProvider = dependencyProvider;
  }

  @Override
  public Object getPropertyValue(Findable control, final String property) throws ControlNotFoundException
  {
    final View target = control.evaluateQuery();
    if (target == null)
    {
      throw new ControlNotFoundException("Target control does not exist: " + control, control);
    }

    final Object[] value = new Object[1];
    mDependencyProvider.getSingleton(ThreadUtils.class).postSync(new Handler(Looper.getMainLooper()), new Runnable()
    {
      @Override
      public void run()
      {
        value[0] = getPropertyValue(target, property);
      }
    });
    return value[0];
  }

  /**
   * "text" is read through getText() and "enabled" through isEnabled(); null where the view has
   * no such getter.
   */
  @Override
  public Object getPropertyValue(View view, String property)
  {
    // The first letter is upper-cased, so "text" gives the suffix "Text"; an empty name makes
    // charAt throw.
    String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
    for (String getterName : new String[] { "get" + suffix, "is" + suffix })
    {
      try
      {
        // getMethod sees public methods, inherited ones too, and a get form found first wins over
        // an is form.
        Method getter = view.getClass().getMethod(getterName);
        return getter.invoke(view);
      }
      catch (NoSuchMethodException e)
      {
        // Try the next form of the getter's name.
      }
      catch (ReflectiveOperationException e)
      {
        // A getter that throws or cannot be called gives null, like a missing one.
        Log.w(TAG, "Unable to read " + property, e);
        return null;
      }
    }
    return null;
  }
}
