/*
 * Creates Findables from a Find with a query or chain, or by extending an earlier Findable with a
 * clause.
 */
package com.fenrato.testing.api;

public interface FindableBuilder
{
  Findable findableWithFindAddingClause (Find find, NativeQuery toNativeQuery, QueryClause clause);
  Findable findableWithFindAndQueryChain (Find find, NativeQueryChain subQueryChain);
  Findable findableAppendingLinkWithClause (Findable toPreviousFindable, QueryClause clause);
}
