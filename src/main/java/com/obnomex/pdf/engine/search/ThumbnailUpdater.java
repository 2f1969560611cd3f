/*
 * Runs on the list's thread when a thumbnail tile arrives. It sets the bitmap only if the tile's
 * page still matches the holder's bound result, because rows are recycled, and picks the portrait
 * or landscape image view from the page orientation.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.Tile;

final class ThumbnailUpdater implements Runnable {
    final ResultViewHolder holder;
    private final Tile tile;

    ThumbnailUpdater(ResultViewHolder holder, Tile tile) {
        this.holder = holder;
        this.tile = tile;
    }

    @Override
    public final void run() {
        if (tile.getPageIndex() == holder.result.getPage().getIndex()) {
            if (holder.result.getPage().isPortrait()) {
                holder.largeThumb.setImageBitmap(tile != null ? tile.getBitmap() : null);
            } else {
                holder.smallThumb.setImageBitmap(tile != null ? tile.getBitmap() : null);
            }
        }
    }
}
