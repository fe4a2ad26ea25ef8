package com.fenrato.testing.api;

import android.view.View;

/**
 * Evaluated anew on each call, so it follows the screen as it changes.
 */
class FindableImpl implements Findable
{
  private final Find mFind;
  private final NativeQueryChain mQueryChain;

  FindableImpl(Find find, NativeQueryChain queryChain)
  {
    mFind = find;
    mQueryChain = queryChain;
  }

  @Override
  public Find getFind()
  {
    return mFind;
  }

  @Override
  public NativeQueryChain getQueryChain()
  {
    return mQueryChain;
  }

  @Override
  public View evaluateQuery()
  {
    return mFind.evaluateQuery(this, View.class);
  }

  @Override
  public boolean exists()
  {
    return evaluateQuery() != null;
  }
}
