package com.obnomex.resources;

import com.obnomex.R;

/**
 * Ids of layout resources, from the generated R.
 */
public final class Display
{
  public static final int POPUP_HELLO = R.layout.popup_hello;
  public static final int POPUP_INAPP = R.layout.popup_inapp;
}
