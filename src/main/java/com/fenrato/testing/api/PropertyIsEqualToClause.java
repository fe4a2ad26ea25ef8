package com.fenrato.testing.api;

import com.fenrato.testing.DependencyProvider;

/**
 * Matches views whose property, read as android.getPropertyValue reads it, equals a JSON value.
 */
public class PropertyIsEqualToClause implements QueryClause
{
  private final DependencyProvider mDependencyProvider;
  private final String mProperty;
  private final Object mValue;

  private PropertyIsEqualToClause(DependencyProvider dependencyProvider, String property, Object value)
  {
    mDependencyProvider = dependencyProvider;
    mProperty = property;
    mValue = value;
  }

  public static PropertyIsEqualToClause createWithPropertyAndValue(DependencyProvider dependencyProvider, String property, Object value)
  {
    return new PropertyIsEqualToClause(dependencyProvider, property, value);
  }

  /**
   * Numbers compare by value, as JSON gives 1 where a getter gives 1.0f; anything else by its
   * text, as JSON has strings where getters give CharSequences.
   */
  @Override
  public boolean matchesView(ViewCrawler crawler)
  {
    Object actual = mDependencyProvider.getSingleton(PropertyAutomation.class).getPropertyValue(crawler.getRoot(), mProperty);
    if (actual instanceof Number && mValue instanceof Number)
    {
      return ((Number) actual).doubleValue() == ((Number) mValue).doubleValue();
    }
    return String.valueOf(actual).equals(String.valueOf(mValue));
  }
}
