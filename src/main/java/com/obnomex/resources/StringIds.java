package com.obnomex.resources;

/**
 * Static final int, inlined into callers at compile time.
 */
public final class StringIds
{
  public static final int bookmarkList = 2131492864;
}
