package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of integer resources, from the generated R.
 */
public final class Integers
{
  public static final int searchPreviewLength = R.integer.searchPreviewLength;
  public static final int searchMinQueryLength = R.integer.searchMinQueryLength;
  public static final int densityScale = R.integer.densityScale;
}
