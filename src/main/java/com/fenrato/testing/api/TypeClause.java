package com.fenrato.testing.api;

import android.view.View;

/**
 * Matches views of a class, or with exactClass only that class and none derived from it.
 */
public class TypeClause implements QueryClause
{
  private final Class<? extends View> mType;
  private final boolean mExactClass;

  private TypeClause(Class<? extends View> type, boolean exactClass)
  {
    mType = type;
    mExactClass = exactClass;
  }

  public static TypeClause createWithType(Class<? extends View> type, boolean exactClass)
  {
    return new TypeClause(type, exactClass);
  }

  @Override
  public boolean matchesView(ViewCrawler crawler)
  {
    View view = crawler.getRoot();
    return mExactClass ? view.getClass() == mType : mType.isInstance(view);
  }
}
