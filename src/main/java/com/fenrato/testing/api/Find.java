package com.fenrato.testing.api;

import android.view.View;

/**
 * Evaluates a findable's query chain over a part of the screen.
 */
public interface Find
{
  <W extends View> W evaluateQuery(Findable forFindable, Class<W> wrappedClass);
}
