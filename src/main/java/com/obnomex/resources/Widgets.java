/*
 * Exposes the view ids of a search result cell, its title, text and portrait and landscape
 * thumbnails, from the generated R class.
 */
package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of id resources, from the generated R.
 */
public final class Widgets
{
  public static final int searchResultTitle = R.id.searchResultTitle;
  public static final int searchResultText = R.id.searchResultText;
  public static final int searchResultThumbPortrait = R.id.searchResultThumbPortrait;
  public static final int searchResultThumbLandscape = R.id.searchResultThumbLandscape;
}
