/*
 * Maps layout resource ids from the generated R class to constants; several fields use camel case
 * where the file names use underscores, as html5View for html5_view.
 */
package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of layout resources, from the generated R.
 */
public final class LayoutRes
{
  public static final int refresh_header = R.layout.refresh_header;
  public static final int browserActivity = R.layout.browser_activity;
  public static final int html5View = R.layout.html5_view;
  public static final int pdfIndex = R.layout.pdf_index;
  public static final int articleNavItem = R.layout.article_nav_item;
  public static final int articleView = R.layout.article_view;
}
