package com.obnomex.resources;

/**
 * Static final ints, so callers inline the values at compile time.
 */
public final class LayoutIds
{
  public static final int pageLayout = 2131427333;
}
