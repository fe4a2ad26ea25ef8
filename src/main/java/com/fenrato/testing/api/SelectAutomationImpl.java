/*
 * Selects a row of a list or spinner, or a child row of an expandable list. Each call finds the
 * control on the caller's thread, rejecting a missing control or one that is no AdapterView, then
 * selects on the UI thread through ThreadUtils.postSync, which waits. Row bounds are checked there
 * against the adapter's current counts, and an IndexOutOfBoundsException thrown inside the
 * runnable reaches the caller because postSync throws it again.
 */
package com.fenrato.testing.api;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.fenrato.testing.DependencyProvider;
import com.fenrato.testing.ThreadUtils;

/**
 * Selects as a tap does, so the app's listeners hear it: a list's item-click listener, an
 * expandable list's child-click listener, a spinner's item-selected listener.
 */
class SelectAutomationImpl implements SelectAutomation
{
  private final DependencyProvider mDependencyProvider;

  SelectAutomationImpl(DependencyProvider dependencyProvider)
  {
    mDependencyProvider = dependencyProvider;
  }

  @Override
  public void setSelection(Findable control, final int row) throws ControlNotFoundException, UnsupportedControlException
  {
    final AdapterView<?> list = findAdapterView(control);
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (row < 0 || row >= list.getCount())
        {
          throw new IndexOutOfBoundsException("Row " + row + " of " + list.getCount());
        }
        list.setSelection(row);
        // A spinner takes no item clicks; setSelection alone tells its listener.
        if (!(list instanceof AbsSpinner))
        {
          // The row's view is found among the on-screen children by its offset from the first
          // visible position: row 7 with rows from 5 onward shown is child 2.
          list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        }
      }
    });
  }

  @Override
  public void setSelection(Findable control, final int group, final int row) throws ControlNotFoundException, UnsupportedControlException
  {
    AdapterView<?> view = findAdapterView(control);
    // Only an expandable list has groups, so other adapter views are rejected before anything is
    // posted.
    if (!(view instanceof ExpandableListView))
    {
      throw new UnsupportedControlException("Target control has no groups: " + control, control);
    }

    final ExpandableListView list = (ExpandableListView) view;
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        if (group < 0 || group >= adapter.getGroupCount() || row < 0 || row >= adapter.getChildrenCount(group))
        {
          throw new IndexOutOfBoundsException("Row " + row + " of group " + group);
        }
        list.expandGroup(group);
        list.setSelectedChild(group, row, true);
        // The packed group-and-child position becomes a row of the flattened list: with only group
        // 1 of two expanded, its child 2 comes after both headers and children 0 and 1, at
        // position 4.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, row));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, adapter.getChildId(group, row));
      }
    });
  }

  private AdapterView<?> findAdapterView(Findable control) throws ControlNotFoundException, UnsupportedControlException
  {
    View target = control.evaluateQuery();
    if (target == null)
    {
      throw new ControlNotFoundException("Target control does not exist: " + control, control);
    }
    if (!(target instanceof AdapterView))
    {
      throw new UnsupportedControlException("Target control has no rows: " + control, control);
    }
    return (AdapterView<?>) target;
  }

  private void runOnUiThread(Runnable runnable)
  {
    mDependencyProvider.getSingleton(ThreadUtils.class).postSync(new Handler(Looper.getMainLooper()), runnable);
  }
}
