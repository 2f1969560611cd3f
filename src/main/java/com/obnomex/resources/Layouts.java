package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of layout resources, from the generated R.
 */
public final class Layouts
{
  public static final int searchResultItem = R.layout.search_result_item;
}
