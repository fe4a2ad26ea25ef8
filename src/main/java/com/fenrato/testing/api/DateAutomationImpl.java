/*
 * Sets a date or time on a control found by a query, picking the widget kind at run time. A
 * DatePicker gets year, month and day; a TimePicker gets hour and minute; a CalendarView gets the
 * full instant, and its date-change listener is then called through reflection. Each setter does
 * its work inline when the caller is already on the UI thread, or else hands the same work to
 * ThreadUtils.postSync with the view's own Handler. A missing control or a widget of any other
 * kind ends in an exception.
 */
package com.fenrato.testing.api;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ReflectionUtils;
import com.fenrato.testing.ThreadUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class DateAutomationImpl implements DateAutomation
{
  /**
   * Supplies the ReflectionUtils and ThreadUtils singletons, which are looked up again on each
   * call.
   */
  private DependencyProvider mDependencyProvider;

  private final static boolean LOCAL_LOGD = false;
  /**
   * Writes debug output only while LOCAL_LOGD is true.
   */
  private static void logd(String message)
  {
    if(LOCAL_LOGD)
    {
      Log.d(TAG, message);
    }
  }
  private static final String TAG = "TestStudioApi.DateAutomation";

  DateAutomationImpl (DependencyProvider dependencyProvider)
  {
    mDependencyProvider = dependencyProvider;
  }

  @Override
  public void setDate(Findable control, final Date date) throws ControlNotFoundException, UnsupportedControlException
  {
    // The query is evaluated once, and the view it returns is the one changed; a null result means
    // nothing matched.
    final View target = control.evaluateQuery();

    if(target == null)
    {
      throw new ControlNotFoundException("Target control does not exist: " + control, control);
    }

    ReflectionUtils reflectionUtils = mDependencyProvider.getSingleton(ReflectionUtils.class);

    // DatePicker is tested first, then TimePicker; CalendarView is matched by class name through
    // ReflectionUtils rather than instanceof.
    if(target instanceof DatePicker)
    {
      setDatePickerDate((DatePicker)target, date);
    }
    else if(target instanceof TimePicker)
    {
      setTimePickerDate((TimePicker)target, date);
    }
    else if(reflectionUtils.instanceOf(target, "android.widget.CalendarView"))
    {
      setCalendarViewDate((CalendarView)target, date);
    }
    else
    {
      throw new UnsupportedControlException("Target control does not support android.setDate: " + control, control);
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setCalendarViewDate (final CalendarView calendarView, final Date date)
  {
    final ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
    // Both branches run the same two steps in the same order, so the listener always sees the date
    // that was just set.
    if(threadUtils.executingOnUIThread())
    {
      // The two true flags ask CalendarView to animate to the new date and to center it.
      calendarView.setDate(date.getTime(), true, true);
      tryCallOnSelectedDayChange(calendarView);
    }
    else
    {
      threadUtils.postSync(calendarView.getHandler(), new Runnable()
      {
        @Override
        public void run()
        {
          calendarView.setDate(date.getTime(), true, true);
          tryCallOnSelectedDayChange(calendarView);
        }
      });
    }
  }

  private void setDatePickerDate (final DatePicker picker, final Date date)
  {
    final ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
    if(threadUtils.executingOnUIThread())
    {
      setDatePickerDateInternal(picker, date);
    }
    else
    {
      threadUtils.postSync(picker.getHandler(), new Runnable()
      {
        @Override
        public void run()
        {
          setDatePickerDateInternal(picker, date);
        }
      });
    }
  }

  private void setDatePickerDateInternal (DatePicker picker, Date date)
  {
    // Calendar.MONTH is zero-based, which is the range DatePicker.updateDate takes, so it passes
    // through unchanged: a date in March gives month 2. Hours and minutes are dropped.
    Calendar calendar = Calendar.getInstance(Locale.US);
    calendar.setTime(date);

    picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
  }

  private void setTimePickerDate (final TimePicker picker, final Date date)
  {
    final ThreadUtils threadUtils = mDependencyProvider.getSingleton(ThreadUtils.class);
    // The calendar is filled before any posting, so the Runnable only reads it.
    final Calendar cal = Calendar.getInstance(Locale.US);
    cal.setTime(date);

    if(threadUtils.executingOnUIThread())
    {
      setTimePickerDateInternal(picker, cal);
    }
    else
    {
      threadUtils.postSync(picker.getHandler(), new Runnable()
      {
        @Override
        public void run()
        {
          setTimePickerDateInternal(picker, cal);
        }
      });
    }
  }

  private void setTimePickerDateInternal (TimePicker picker, Calendar calendar)
  {
    // HOUR_OF_DAY runs from 0 to 23, so 3 PM sets 15. Seconds and the date part are ignored.
    picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
    picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
  }

  //This method tries to call the onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) method
  //of the CalendarView.OnDateChangeListener through reflection.
  private void tryCallOnSelectedDayChange(CalendarView calendarView)
  {
    // Any failure in the reflection is logged and swallowed, so setDate still returns normally
    // with the new date already set.
    try
    {
      // Only on Lollipop and later: the code reads CalendarView's private mDelegate field and then
      // the listener stored in that delegate.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        Field delegateField = calendarView.getClass().getDeclaredField("mDelegate");
        delegateField.setAccessible(true);
        Object calendarViewDelegate = delegateField.get(calendarView);

        Field onDateChangeListenerField = calendarViewDelegate.getClass().getDeclaredField("mOnDateChangeListener");
        onDateChangeListenerField.setAccessible(true);
        Object onDateChangeListener = onDateChangeListenerField.get(calendarViewDelegate);

        // With no listener registered there is nothing to notify.
        if (onDateChangeListener != null)
        {
          String method = "onSelectedDayChange";
          Class[] paramTypes = new Class[4];
          paramTypes[0] = CalendarView.class;
          paramTypes[1] = int.class;
          paramTypes[2] = int.class;
          paramTypes[3] = int.class;

          // getDeclaredMethod searches only the listener's own class; if the lookup fails, control
          // lands in the catch below.
          Method methodOnSelectedDayChange = onDateChangeListener.getClass().getDeclaredMethod(method, paramTypes);
          Calendar calendar = Calendar.getInstance();
          // The date is read back from the view, so the listener receives what the view now holds,
          // split into year, zero-based month and day.
          calendar.setTime(new Date(calendarView.getDate()));

          methodOnSelectedDayChange.invoke(onDateChangeListener, calendarView, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
      }
    }
    catch(Exception ex)
    {
      Log.e(TAG, "Unable to invoke CalendarView.OnDateChangeListener", ex);
    }
  }
}
