/*
 * Pairs a Find with a query chain and resolves it to a view.
 */
package com.fenrato.testing.api;

import android.view.View;

public interface Findable
{
  Find getFind();
  NativeQueryChain getQueryChain();
  View evaluateQuery();
  boolean exists();
}
