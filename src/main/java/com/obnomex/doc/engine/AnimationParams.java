/*
 * Immutable bundle of rendering and animation settings. It holds scale and alpha endpoints with
 * their interpolators, draw and tile thread priorities, frame timing, page and tile sizes, and
 * display flags. The constructor is protected, so instances come from subclasses or from this
 * package. computeBounds is the only behaviour, and it derives a rectangle from zoomSteps and the
 * two private ratios.
 */
package com.obnomex.doc.engine;

import android.graphics.Rect;
import android.view.animation.Interpolator;

public final class AnimationParams
{
    public final float startScale;
    public final float startAlpha;
    public final float endAlpha;
    public final int drawThreadPriority;
    public final int tileThreadPriority;
    public final long frameIntervalMs;
    /**
     * Fixed at 30 for every instance; the constructor has no argument for it.
     */
    public final int frameCount = 30;
    public final float overshoot;
    public final float previewMinScale;
    public final boolean enabled;
    public final boolean visible;
    public final String label;
    public final boolean useDisplayLists;
    public final boolean highDensity;
    public final int zoomSteps;
    public final int overscroll;
    public final int tileSizeAlt;
    public final int pageWidth;
    public final int pageHeight;
    public final int gap;
    public final int maxTileWidth;
    /**
     * Private and read only by computeBounds, which uses the average of ratioX and ratioY.
     */
    private final double ratioX;
    private final double ratioY;
    public final Interpolator startInterpolator;
    public final Interpolator alphaInterpolator;
    public final Interpolator moveInterpolator;

    /**
     * Copies each argument straight into a field, but several names differ: pages goes to
     * zoomSteps, scrollType to pageWidth, userId to pageHeight, drop to overshoot and title to
     * label, and flags fills both gap and tileSizeAlt.
     */
    protected AnimationParams(int pages, double factorX, double factorY, int scrollType, int userId, int flags, int overscroll, float startScale, Interpolator startInterpolator, float endAlpha, float startAlpha, Interpolator alphaInterpolator, int drawThreadPriority, int tileThreadPriority, long frameIntervalMs, float drop, Interpolator moveInterpolator, float previewMinScale, boolean enabled, boolean visible, String title, boolean useDisplayLists, boolean highDensity, int maxTileWidth)
    {
        this.zoomSteps = pages;
        this.ratioX = factorX;
        this.ratioY = factorY;
        this.pageWidth = scrollType;
        this.pageHeight = userId;
        this.gap = flags;
        this.overscroll = overscroll;
        this.tileSizeAlt = flags;
        this.startScale = startScale;
        this.startInterpolator = startInterpolator;
        this.startAlpha = startAlpha;
        this.endAlpha = endAlpha;
        this.alphaInterpolator = alphaInterpolator;
        this.drawThreadPriority = drawThreadPriority;
        this.tileThreadPriority = tileThreadPriority;
        this.frameIntervalMs = frameIntervalMs;
        this.overshoot = drop;
        this.moveInterpolator = moveInterpolator;
        this.previewMinScale = previewMinScale;
        this.enabled = enabled;
        this.visible = visible;
        this.label = title;
        this.useDisplayLists = useDisplayLists;
        this.highDensity = highDensity;
        this.maxTileWidth = maxTileWidth;
    }

    /**
     * Width is zoomSteps times the mean ratio, and height is that width before rounding scaled by
     * scale/page. For example, ratioX 1.0 and ratioY 2.0 give a factor of 1.5, and with zoomSteps
     * 10, scale 4 and page 2 the result is Rect(0, 0, 15, 30).
     */
    public final Rect computeBounds(int page, int scale)
    {
        double factor = (this.ratioX + this.ratioY) / 2.0D;
        int width = (int)Math.round(this.zoomSteps * factor);
        // The float cast makes scale/page a fractional division, so 3/2 gives 1.5, not 1, and a
        // page of 0 does not throw.
        int height = (int)Math.round(this.zoomSteps * factor * ((float) scale / page));
        return new Rect(0, 0, width, height);
    }
}
