/*
 * Collects view identifiers in one place. Four are fixed integers, and the rest come from the
 * generated R class, so only those follow resource changes. searchHighlight is taken from R.color
 * instead of R.id.
 */
package com.obnomex.resources;

import com.obnomex.R;

public final class ViewIds
{                               
  public static final int progressBar = 2131165207;
  public static final int toolbar = 2131165230;
  public static final int pageCounter = 2131165237;
  public static final int thumbnailView = 2131165213;
  public static final int refresh_arrow_container = R.id.refresh_arrow_container;
  public static final int refresh_arrow = R.id.refresh_arrow;
  public static final int refresh_progress = R.id.refresh_progress;
  public static final int refresh_status = R.id.refresh_status;
  public static final int indexItemTitle = R.id.indexItemTitle;
  public static final int indexItemThumbnail = R.id.indexItemThumbnail;
  public static final int indexItemMarker = R.id.indexItemMarker;
  public static final int indexItemBackground = R.id.indexItemBackground;
  public static final int pdfView = R.id.pdfView;
  public static final int searchHighlight = R.color.searchHighlight;
}
