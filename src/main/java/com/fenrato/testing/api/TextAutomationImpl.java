/*
 * Presses a key in a text control as the soft keyboard would. The control is found and checked on
 * the caller's thread. Focus and key events are then handled on the UI thread through
 * ThreadUtils.postSync, which waits until both events are dispatched.
 */
package com.fenrato.testing.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

class TextAutomationImpl implements TextAutomation
{
  private final DependencyProvider mDependencyProvider;

  TextAutomationImpl(DependencyProvider dependencyProvider)
  {
    mDependencyProvider = dependencyProvider;
  }

  /**
   * Focuses the control and sends it the key down and up events that the soft keyboard sends.
   */
  @Override
  public void softwarePressKey(Findable control, final int keyCode) throws ControlNotFoundException, UnsupportedControlException
  {
    final View target = control.evaluateQuery();
    if (target == null)
    {
      throw new ControlNotFoundException("Target control does not exist: " + control, control);
    }
    // Only views that report themselves as text editors are accepted.
    if (!target.onCheckIsTextEditor())
    {
      throw new UnsupportedControlException("Target control does not take text input: " + control, control);
    }

    mDependencyProvider.getSingleton(ThreadUtils.class).postSync(new Handler(Looper.getMainLooper()), new Runnable()
    {
      @Override
      public void run()
      {
        target.requestFocus();
        // Down and up share one time, as a press with no hold.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
        {
          // No repeat, no meta state, the virtual-keyboard device and scan code 0; the flags mark
          // a soft-keyboard key that keeps touch mode.
          target.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
              KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        }
      }
    });
  }
}
