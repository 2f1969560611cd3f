package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of color resources, from the generated R.
 */
public final class ResourceColors
{
  public static final int toolbar = R.color.toolbar;
}
