package com.fenrato.testing.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries in order, each searching inside the previous one's match.
 */
public class NativeQueryChain
{
  public List<NativeQuery> queries = new ArrayList<NativeQuery>();
}
