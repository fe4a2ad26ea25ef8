package com.fenrato.testing.api;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.Deque;

public class ViewCrawlerImpl implements ViewCrawler
{
  private final View mRoot;
  private final Deque<View> mPending = new ArrayDeque<View>();

  private ViewCrawlerImpl(View root)
  {
    mRoot = root;
    pushChildren(root);
  }

  public static ViewCrawler createWithRoot(View root)
  {
    return new ViewCrawlerImpl(root);
  }

  @Override
  public View getRoot()
  {
    return mRoot;
  }

  @Override
  public View next()
  {
    View view = mPending.pollFirst();
    if (view != null)
    {
      pushChildren(view);
    }
    return view;
  }

  private void pushChildren(View view)
  {
    if (view instanceof ViewGroup)
    {
      ViewGroup group = (ViewGroup) view;
      // Pushed last to first so that they come out in child order. Queries walk off the UI
      // thread, so a child that the UI thread is adding or removing may read as null.
      for (int i = group.getChildCount() - 1; i >= 0; i--)
      {
        View child = group.getChildAt(i);
        if (child != null)
        {
          mPending.addFirst(child);
        }
      }
    }
  }
}
