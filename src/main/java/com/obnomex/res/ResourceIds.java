/*
 * Exposes view id resources from the generated R class under their own names; a class of the same
 * name in com.obnomex.resources holds other ids.
 */
package com.obnomex.res;

import com.obnomex.R;

/**
 * Ids of id resources, from the generated R.
 */
public final class ResourceIds
{
  public static final int view_pager = R.id.view_pager;
  public static final int progress_top = R.id.progress_top;
  public static final int progress_bottom = R.id.progress_bottom;
  public static final int progress_bar = R.id.progress_bar;
  public static final int progress_text = R.id.progress_text;
  public static final int sas_banner_view = R.id.sas_banner_view;
}
