/*
 * An LRU cache of tiles keyed by their long cache key and sized by each tile's getByteSize. When
 * an entry leaves by eviction, replacement or removal, its bitmaps are recycled unless the tile
 * reports it is in use.
 */
package com.obnomex.pdf.engine;

import android.support.v4.util.LruCache;

final class TileCache
extends LruCache<Long, Tile> {

	final PdfPageTileManager owner;
	
	TileCache(final PdfPageTileManager owner, final int maxCapacity) {
        super(maxCapacity);
        this.owner = owner;
    }
	
	@Override protected final void entryRemoved(final boolean evicted, final Long key, final Tile old, final Tile newValue) {
		if (!old.isInUse()) {
			old.recycleBitmap();
		}
	}
	
	@Override protected final int sizeOf(final Long key, final Tile value) {
		return value.getByteSize();
	}
}
