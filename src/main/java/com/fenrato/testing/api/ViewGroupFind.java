package com.fenrato.testing.api;

import android.view.ViewGroup;

import com.fenrato.testing.DependencyProvider;

/**
 * Searches inside a view group; the group itself, the previous match of a chain, is not a
 * candidate.
 */
public class ViewGroupFind extends FindBase
{
  private final ViewGroup mRoot;

  ViewGroupFind(DependencyProvider dependencyProvider, ViewGroup root)
  {
    super(dependencyProvider);
    mRoot = root;
  }

  @Override
  protected ViewGroup getSearchRoot()
  {
    return mRoot;
  }

  @Override
  protected boolean shouldSkipRoot()
  {
    return true;
  }

  public static class Builder
  {
    private final DependencyProvider mDependencyProvider;

    Builder(DependencyProvider dependencyProvider)
    {
      mDependencyProvider = dependencyProvider;
    }

    public ViewGroupFind findWithRoot(ViewGroup root)
    {
      return new ViewGroupFind(mDependencyProvider, root);
    }
  }
}
