/*
 * Exposes view id resources from the generated R class under the same names, with ids named for
 * the article, html5 and index views.
 */
package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of id resources, from the generated R.
 */
public final class IdRes
{
  public static final int articleNavPanel = R.id.articleNavPanel;
  public static final int articlePager = R.id.articlePager;
  public static final int articleTitle = R.id.articleTitle;
  public static final int html5Progress = R.id.html5Progress;
  public static final int html5WebView = R.id.html5WebView;
  public static final int indexGrid = R.id.indexGrid;
}
