package com.obnomex.pdf.engine;

import android.support.v4.util.LruCache;

/**
 * An LRU of tiles measured by getByteSize, so maxCapacity is a byte budget.
 */
final class TileCache
extends LruCache<Object, Object> {

	final PdfPageTileManager owner;
	
	TileCache(final PdfPageTileManager owner, final int maxCapacity) {
        super(maxCapacity);
        this.owner = owner;
    }
	
	@Override protected final void entryRemoved(final boolean evicted, final Object key, final Object oldValue, final Object newValue) {
		Tile old = (Tile)oldValue;
		// Runs on eviction, removal and replacement. Tiles still in use keep their bitmaps.
		if (!old.isInUse()) {
			old.recycleBitmap();
		}
	}
	
	@Override protected final int sizeOf(final Object key, final Object value) {
		return ((Tile)value).getByteSize();
	}
}
