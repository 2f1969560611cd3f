/*
 * Exposes view id resources from the generated R class for panels, the file opener, menu items and
 * grid cells. A class of the same name in com.obnomex.res holds other ids, so the import decides
 * which class a caller gets.
 */
package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of id resources, from the generated R.
 */
public final class ResourceIds
{
  public static final int topPanel = R.id.topPanel;
  public static final int middlePanel = R.id.middlePanel;
  public static final int bottomPanel = R.id.bottomPanel;
  public static final int grid = R.id.grid;
  public static final int filePath = R.id.filePath;
  public static final int openButton = R.id.openButton;
  public static final int firstOption = R.id.firstOption;
  public static final int secondOption = R.id.secondOption;
  public static final int fragmentContainer = R.id.fragmentContainer;
  public static final int menuBack = R.id.menuBack;
  public static final int menuBookmarks = R.id.menuBookmarks;
  public static final int menuSupport = R.id.menuSupport;
  public static final int menuHelloMessages = R.id.menuHelloMessages;
  public static final int menuInappMessages = R.id.menuInappMessages;
  public static final int menuUpdateCheck = R.id.menuUpdateCheck;
  public static final int archivCover = R.id.archivCover;
  public static final int archivTitle = R.id.archivTitle;
  public static final int archivStatus = R.id.archivStatus;
  public static final int archivBadge = R.id.archivBadge;
  /**
   * BookmarkItemHolder finds its thumbnail, text and badge views by these three ids; each must
   * exist in the bookmark cell layout, or findViewById returns null.
   */
  public static final int bookmarkThumb = R.id.bookmarkThumb;
  public static final int bookmarkText = R.id.bookmarkText;
  public static final int bookmarkBadge = R.id.bookmarkBadge;
}
