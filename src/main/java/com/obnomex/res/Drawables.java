package com.obnomex.res;

import com.obnomex.R;

/**
 * Ids of drawable resources, from the generated R.
 */
public final class Drawables
{
  public static final int mediaPlaceholder = R.drawable.media_placeholder;
}
