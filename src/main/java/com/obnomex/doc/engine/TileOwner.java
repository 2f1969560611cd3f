/*
 * Owner of tiles: told when one is ready or leaves, and clips tile areas.
 */
package com.obnomex.doc.engine;

import android.graphics.Rect;

public interface TileOwner
{
	void tileReady(Tile t);

	boolean removeTile(Tile p);

	Rect clipRect(Rect rect);
}
