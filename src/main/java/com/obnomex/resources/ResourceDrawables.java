package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of drawable resources, from the generated R.
 */
public final class ResourceDrawables
{
  public static final int placeholder = R.drawable.placeholder;
}
