package com.fenrato.testing.api;

import android.view.View;

/**
 * Walks the views below a root.
 */
public interface ViewCrawler
{
  View getRoot();

  /**
   * The root's descendants depth first, each before its children; null after the last.
   */
  View next();
}
