package com.fenrato.testing.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities of the app under test and tells its listeners which one is current.
 */
public class ActivityWatcher
{
  public interface ActivityChangeListener
  {
    /**
     * @param activity the activity now current, or null once it has ended.
     */
    void onActivityChanged(Activity activity);
  }

  private final DependencyProvider mDependencyProvider;
  private final List<ActivityChangeListener> mListeners = new CopyOnWriteArrayList<ActivityChangeListener>();
  private volatile Activity mCurrentActivity;

  ActivityWatcher(DependencyProvider dependencyProvider)
  {
    mDependencyProvider = dependencyProvider;
  }

  public void addListener(ActivityChangeListener listener)
  {
    mListeners.add(listener);
  }

  public void startWatchingActivitiesInContext(Context context)
  {
    android.app.Application application = (android.app.Application) context.getApplicationContext();
    application.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks()
    {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState)
      {
        setCurrentActivity(activity);
      }

      @Override
      public void onActivityStarted(Activity activity)
      {
        setCurrentActivity(activity);
      }

      @Override
      public void onActivityResumed(Activity activity)
      {
        setCurrentActivity(activity);
      }

      @Override
      public void onActivityPaused(Activity activity)
      {
      }

      @Override
      public void onActivityStopped(Activity activity)
      {
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState)
      {
      }

      @Override
      public void onActivityDestroyed(Activity activity)
      {
        // An activity going back to the one below it resumes that one, which takes over.
        if (activity == mCurrentActivity)
        {
          setCurrentActivity(null);
        }
      }
    });
  }

  public Activity getCurrentActivity()
  {
    return mCurrentActivity;
  }

  /**
   * A Base64 PNG of the current activity, or null without one. Views are drawn on the UI thread,
   * while the callers run on others.
   */
  public String getScreenshotOfCurrentActivity()
  {
    final Activity activity = mCurrentActivity;
    if (activity == null)
    {
      return null;
    }

    final String[] screenshot = new String[1];
    mDependencyProvider.getSingleton(ThreadUtils.class).postSync(new Handler(Looper.getMainLooper()), new Runnable()
    {
      @Override
      public void run()
      {
        screenshot[0] = ScreenshotHelper.convertToBase64(ScreenshotHelper.takeScreenshot(activity));
      }
    });
    return screenshot[0];
  }

  private void setCurrentActivity(Activity activity)
  {
    mCurrentActivity = activity;
    for (ActivityChangeListener listener : mListeners)
    {
      listener.onActivityChanged(activity);
    }
  }
}
