/*
 * Receives a tile once it has been loaded for a requester.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.Tile;

public interface TileCallbacks {

	void onTileLoaded(final Tile tile);
}
