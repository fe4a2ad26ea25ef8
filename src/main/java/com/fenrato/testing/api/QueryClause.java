package com.fenrato.testing.api;

/**
 * A condition on a view, tested on the crawler's root.
 */
public interface QueryClause
{
  boolean matchesView(ViewCrawler crawler);
}
