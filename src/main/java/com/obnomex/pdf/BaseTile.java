package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.lang.ref.WeakReference;

/**
 * Base of a page tile: the raw page index, the page size the tile renders at, the page region it
 * covers, the filled part of its bitmap, and a weakly held listener.
 */
public class BaseTile {

	protected int rawPageIdx;
	protected int pageWidth;
	protected int pageHeight;
	protected Rect region = new Rect();
	protected Rect bitmapRect = new Rect();
	protected Bitmap bitmap;
	protected boolean isThumb;
	protected WeakReference<TileCallbacks> listener;

	protected BaseTile(final int rawPageIdx, final TileCallbacks listener, final boolean isThumb) {
		this.rawPageIdx = rawPageIdx;
		this.listener = new WeakReference<TileCallbacks>(listener);
		this.isThumb = isThumb;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public final int getPageIndex() {
		return rawPageIdx;
	}

	public final Rect getSourceRect() {
		return bitmapRect;
	}

	public final Rect getBounds() {
		return region;
	}

	/**
	 * A tile whose listener is still alive may be on screen, so its bitmap must not be recycled.
	 */
	public final boolean isInUse() {
		return listener.get() != null;
	}
}
