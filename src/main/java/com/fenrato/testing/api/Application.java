package com.fenrato.testing.api;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.fenrato.testing.DependencyProvider;

/**
 * The app under test, as the queries see it: the content view of its current activity.
 */
public class Application implements ActivityWatcher.ActivityChangeListener
{
  private final DependencyProvider mDependencyProvider;
  private volatile Activity mCurrentActivity;

  Application(DependencyProvider dependencyProvider)
  {
    mDependencyProvider = dependencyProvider;
  }

  @Override
  public void onActivityChanged(Activity activity)
  {
    mCurrentActivity = activity;
  }

  /**
   * The root is looked up on each evaluation, so a query that waits for its control still finds
   * it after the screen has changed.
   */
  public Find find()
  {
    return new FindBase(mDependencyProvider)
    {
      @Override
      protected ViewGroup getSearchRoot()
      {
        Activity activity = mCurrentActivity;
        View decorView = activity != null ? activity.getWindow().peekDecorView() : null;
        return decorView != null ? decorView.findViewById(android.R.id.content) : null;
      }

      @Override
      protected boolean shouldSkipRoot()
      {
        return false;
      }
    };
  }
}
