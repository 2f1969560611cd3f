package com.obnomex.resources;

/**
 * Static final ints: callers inline these, so a changed value needs callers recompiled.
 */
public final class ViewIds
{                               
  public static final int progressBar = 2131165207;
  public static final int toolbar = 2131165230;
  public static final int pageCounter = 2131165237;
  public static final int thumbnailView = 2131165213;
}
