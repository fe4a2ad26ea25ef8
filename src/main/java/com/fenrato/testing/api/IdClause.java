package com.fenrato.testing.api;

import android.content.res.Resources;
import android.view.View;

/**
 * Matches the view whose id has the given resource entry name, such as "button1" for
 * android.R.id.button1.
 */
public class IdClause implements QueryClause
{
  private final String mExpectedIdName;

  private IdClause(String expectedIdName)
  {
    mExpectedIdName = expectedIdName;
  }

  public static IdClause createWithExpectedIdName(String expectedIdName)
  {
    return new IdClause(expectedIdName);
  }

  @Override
  public boolean matchesView(ViewCrawler crawler)
  {
    View view = crawler.getRoot();
    if (view.getId() == View.NO_ID)
    {
      return false;
    }
    try
    {
      return mExpectedIdName.equals(view.getResources().getResourceEntryName(view.getId()));
    }
    catch (Resources.NotFoundException e)
    {
      // Ids made in code have no name.
      return false;
    }
  }
}
