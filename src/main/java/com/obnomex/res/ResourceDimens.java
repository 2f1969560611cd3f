/*
 * Exposes the page margin and thumbnail sizing dimen ids from the generated R class under the same
 * names, so callers need not use R directly.
 */
package com.obnomex.res;

import com.obnomex.R;

/**
 * Ids of dimen resources, from the generated R.
 */
public final class ResourceDimens
{
  public static final int page_margin_top = R.dimen.page_margin_top;
  public static final int page_margin_bottom = R.dimen.page_margin_bottom;
  public static final int page_margin_side = R.dimen.page_margin_side;
  public static final int thumb_height = R.dimen.thumb_height;
  public static final int thumb_margin = R.dimen.thumb_margin;
  public static final int thumb_spacing = R.dimen.thumb_spacing;
}
