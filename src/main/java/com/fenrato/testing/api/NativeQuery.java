package com.fenrato.testing.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One link of a query chain: a view matches when every clause does, and index picks among the
 * matches, zero-based.
 */
public class NativeQuery
{
  public List<QueryClause> clauses = new ArrayList<QueryClause>();
  public int index = 0;
}
