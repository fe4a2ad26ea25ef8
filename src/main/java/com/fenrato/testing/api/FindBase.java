/*
 * Resolves a Findable's query chain to a single view, starting from a root that each subclass
 * supplies. The first query in the chain is matched against views in crawler order, and its index
 * picks which match is kept. If the chain has more queries, the chosen view must be a ViewGroup,
 * and the remaining queries are resolved under it through a ViewGroupFind built by the
 * DependencyProvider. The last match is cast to the requested class.
 */
package com.fenrato.testing.api;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.fenrato.testing.DependencyProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FindBase implements Find
{
  private final static boolean LOCAL_LOGD = false;
  private static final String TAG = "TestStudioApi";

  protected DependencyProvider mDependencyProvider;

  protected FindBase(DependencyProvider dependencyProvider)
  {
    mDependencyProvider = dependencyProvider;
  }

  /**
   * A null root makes every query return null.
   */
  protected abstract ViewGroup getSearchRoot();

  /**
   * When true, matching starts with the first view after the root, so the root itself can never be
   * returned.
   */
  protected abstract boolean shouldSkipRoot();

  private static void logd(String message)
  {
    if(LOCAL_LOGD)
    {
      Log.d(TAG, message);
    }
  }

  @Override
  public <W extends View> W evaluateQuery(Findable forFindable, Class<W> wrappedClass)
  {
    ViewGroup root = getSearchRoot();
    if(root == null)
    {
      return null;
    }
    else
    {
      // Only the first query is evaluated at this level; the ones after it are handled by the
      // recursive call further down.
      NativeQuery query = forFindable.getQueryChain().queries.get(0);
      List<QueryClause> queryClauses = query.clauses;
      ViewCrawler crawler = ViewCrawlerImpl.createWithRoot(root);
      int index = query.index;
      List<View> foundViews = new ArrayList<View>();

      View current;
      if(shouldSkipRoot())
      {
        current = crawler.next();
      }
      else
      {
        current = crawler.getRoot();
      }

      while(current != null)
      {
        boolean fullMatch = true;
        Iterator<QueryClause> clauseIterator = queryClauses.iterator();

        while(clauseIterator.hasNext())
        {
          QueryClause clause = clauseIterator.next();
          // Each clause gets a fresh crawler rooted at the candidate, so clauses cannot disturb
          // the outer walk, and every clause must match for the view to count.
          ViewCrawler testCrawler = ViewCrawlerImpl.createWithRoot(current);
          if(!clause.matchesView(testCrawler))
          {
            fullMatch = false;
            break;
          }
        }

        if(fullMatch)
        {
          foundViews.add(current);
          // index is zero-based, and the walk stops as soon as the match at that index exists:
          // with index 2, it stops right after the third match.
          if(foundViews.size() > index)
          {
            break;
          }
        }

        current = crawler.next();
      }

      // Fewer matches than index + 1 means there is no result.
      if(index >= foundViews.size())
      {
        return null;
      }
      else
      {
        View foundView = foundViews.get(index);
        if(forFindable.getQueryChain().queries.size() > 1)
        {
          if(!(foundView instanceof ViewGroup))
          {
            Log.w(TAG, "View " + foundView + " cannot contain controls");
            return null;
          }
          else
          {
            // The remaining queries, from position 1 to the end, become a new chain rooted at the
            // found ViewGroup and are evaluated in the same way.
            ViewGroupFind subFind = mDependencyProvider.get(ViewGroupFind.Builder.class).findWithRoot((ViewGroup)foundView);
            NativeQueryChain subQueryChain = new NativeQueryChain();
            subQueryChain.queries.addAll(forFindable.getQueryChain().queries.subList(1, forFindable.getQueryChain().queries.size()));
            Findable subFindable = mDependencyProvider.get(FindableBuilder.class).findableWithFindAndQueryChain(subFind, subQueryChain);
            return subFind.evaluateQuery(subFindable, wrappedClass);
          }
        }
        else
        {
          // The mismatch is only logged when debug logging is on; Class.cast then throws
          // ClassCastException for any non-null view of the wrong type.
          if(!wrappedClass.isAssignableFrom(foundView.getClass()))
          {
            logd("Cannot cast found view of type " + foundView.getClass().getName() + " to requested class " + wrappedClass.getName());
          }

          return wrappedClass.cast(foundView);
        }
      }
    }
  }
}
