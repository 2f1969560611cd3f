package com.obnomex.doc.engine;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.animation.DecelerateInterpolator;

/**
 * Builds the viewer's AnimationParams for a display. Page sizes are the display's short and long
 * side; the 50% zoom flags halve the deepest zoom in portrait and in landscape.
 */
public final class AnimationParamsBuilder
{
  private final int shortSide;
  private final int longSide;
  private final float density;
  private boolean portraitZoom50 = false;
  private boolean landscapeZoom50 = false;
  private boolean useDisplayLists = true;
  private String title = "";

  public AnimationParamsBuilder(Display display)
  {
    Point size = new Point();
    display.getSize(size);
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    this.shortSide = Math.min(size.x, size.y);
    this.longSide = Math.max(size.x, size.y);
    this.density = metrics.density;
  }

  public final AnimationParamsBuilder setPortraitZoom50(boolean on)
  {
    this.portraitZoom50 = on;
    return this;
  }

  public final AnimationParamsBuilder setLandscapeZoom50(boolean on)
  {
    this.landscapeZoom50 = on;
    return this;
  }

  public final AnimationParamsBuilder setUseDisplayLists(boolean on)
  {
    this.useDisplayLists = on;
    return this;
  }

  public final AnimationParamsBuilder setTitle(String title)
  {
    this.title = title;
    return this;
  }

  public final AnimationParams build()
  {
    // The deepest zoom: the fitted page grows to twice the long side, or to the long side alone
    // where the 50% flag is set.
    double portraitRatio = portraitZoom50 ? 1.0 : 2.0;
    double landscapeRatio = landscapeZoom50 ? 1.0 : 2.0;
    int previewWidth = shortSide / 4;
    int overscroll = shortSide / 10;
    return new AnimationParams(longSide, portraitRatio, landscapeRatio, shortSide, longSide, previewWidth,
        overscroll, 1.0f, new DecelerateInterpolator(), 0.5f, 1.0f, new DecelerateInterpolator(),
        Thread.NORM_PRIORITY, Thread.NORM_PRIORITY - 1, 20, 0f, new DecelerateInterpolator(), 1.5f,
        true, false, title, useDisplayLists, density > 1.5f, shortSide);
  }
}
