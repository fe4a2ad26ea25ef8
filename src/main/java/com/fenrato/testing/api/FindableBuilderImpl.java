/*
 * Makes findables by building fresh query lists, so adding to a result's lists leaves the inputs'
 * lists unchanged, though links copied from a previous chain are the same NativeQuery objects.
 */
package com.fenrato.testing.api;

/**
 * Builds new chains and leaves the given queries and findables as they are.
 */
class FindableBuilderImpl implements FindableBuilder
{
  @Override
  public Findable findableWithFindAddingClause(Find find, NativeQuery toNativeQuery, QueryClause clause)
  {
    NativeQuery query = new NativeQuery();
    query.clauses.addAll(toNativeQuery.clauses);
    query.clauses.add(clause);
    query.index = toNativeQuery.index;
    NativeQueryChain queryChain = new NativeQueryChain();
    // The result chain holds only this one query.
    queryChain.queries.add(query);
    return new FindableImpl(find, queryChain);
  }

  @Override
  public Findable findableWithFindAndQueryChain(Find find, NativeQueryChain subQueryChain)
  {
    return new FindableImpl(find, subQueryChain);
  }

  @Override
  public Findable findableAppendingLinkWithClause(Findable toPreviousFindable, QueryClause clause)
  {
    NativeQuery link = new NativeQuery();
    link.clauses.add(clause);
    NativeQueryChain queryChain = new NativeQueryChain();
    queryChain.queries.addAll(toPreviousFindable.getQueryChain().queries);
    queryChain.queries.add(link);
    // The new link searches inside the previous findable's match, through the same Find.
    return new FindableImpl(toPreviousFindable.getFind(), queryChain);
  }
}
