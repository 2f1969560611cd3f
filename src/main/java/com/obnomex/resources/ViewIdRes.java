package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of id resources, from the generated R.
 */
public final class ViewIdRes
{
  public static final int webView = R.id.webView;
  public static final int progressBar = R.id.progressBar;
  public static final int titleView = R.id.titleView;
}
