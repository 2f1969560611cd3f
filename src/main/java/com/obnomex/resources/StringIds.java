/*
 * Two identifiers: one fixed integer, and the main menu resource taken from R.
 */
package com.obnomex.resources;

import com.obnomex.R;

public final class StringIds
{
  public static final int bookmarkList = 2131492864;
  public static final int mainMenu = R.menu.main_menu;
}
