/*
 * Highlights a control found by query or by identifier, and removes the highlight. Both lookups
 * run on the caller's thread and throw ControlNotFoundException when nothing is found. The calls
 * into HighlightHelper then run on the UI thread through ThreadUtils.postSync, which waits, so
 * each result can be read from its one-element array right after.
 */
package com.fenrato.testing.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

/**
 * Shows HighlightHelper's overlay over a control, which follows the control as the screen is
 * redrawn.
 */
class HighlightAutomationImpl implements HighlightAutomation
{
  private final DependencyProvider mDependencyProvider;

  HighlightAutomationImpl(DependencyProvider dependencyProvider)
  {
    mDependencyProvider = dependencyProvider;
    // The helper's pre-draw update finds the highlighted view again through the provider.
    HighlightHelper.INSTANCE.setDependencyProvider(dependencyProvider);
    // Tracking is switched on each time the provider constructs an instance.
    HighlightHelper.INSTANCE.enableTracking(true);
  }

  @Override
  public boolean highlight(Findable query) throws ControlNotFoundException
  {
    View target = query.evaluateQuery();
    if (target == null)
    {
      throw new ControlNotFoundException("Target control does not exist: " + query, query);
    }
    return highlightView(target);
  }

  @Override
  public boolean highlight(int identifier) throws ControlNotFoundException
  {
    View target = mDependencyProvider.getSingleton(ElementAutomation.class).findViewByIdentifier(identifier);
    if (target == null)
    {
      // No findable backs an identifier lookup, so the exception carries null.
      throw new ControlNotFoundException("No control has the identifier " + identifier, null);
    }
    return highlightView(target);
  }

  @Override
  public boolean removeHighlight()
  {
    final boolean[] removed = new boolean[1];
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        removed[0] = HighlightHelper.INSTANCE.removeHighlight();
      }
    });
    return removed[0];
  }

  private boolean highlightView(final View view)
  {
    final boolean[] shown = new boolean[1];
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // The view's rectangle is taken on the UI thread at the moment of highlighting, and its
        // four values are passed on in order.
        int[] rect = HighlightHelper.extractRectData(view);
        shown[0] = HighlightHelper.INSTANCE.highlight(view, rect[0], rect[1], rect[2], rect[3]);
      }
    });
    return shown[0];
  }

  private void runOnUiThread(Runnable runnable)
  {
    mDependencyProvider.getSingleton(ThreadUtils.class).postSync(new Handler(Looper.getMainLooper()), runnable);
  }
}
