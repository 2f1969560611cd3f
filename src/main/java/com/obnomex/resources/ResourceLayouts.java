/*
 * Maps layout resource ids from the generated R class to constants for the fragments, the
 * activities and the grid cells.
 */
package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of layout resources, from the generated R.
 */
public final class ResourceLayouts
{
  public static final int archivFragment = R.layout.archiv_fragment;
  public static final int bookmarksFragment = R.layout.bookmarks_fragment;
  public static final int fileOpener = R.layout.file_opener;
  public static final int mainActivity = R.layout.main_activity;
  public static final int archivItem = R.layout.archiv_item;
  /**
   * Named bookmarkItem but points at bookmark_grid_item; BookmarkGridAdapter inflates it for every
   * new cell.
   */
  public static final int bookmarkItem = R.layout.bookmark_grid_item;
  public static final int indexItem = R.layout.index_item;
}
