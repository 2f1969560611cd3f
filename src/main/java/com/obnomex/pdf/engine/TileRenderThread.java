/*
 * A background thread, started by its constructor, repeatedly takes the next tile from the owner's
 * pollTile and loads it. When none is available it sleeps until wakeUp.
 */
package com.obnomex.pdf.engine;

final class TileRenderThread extends Thread {
	
	final PdfPageTileManager owner;
	
	boolean running = true;

	// Set by wakeUp, so a wake-up sent before the thread waits is not lost.
	private boolean woken;
	
	public TileRenderThread(final PdfPageTileManager owner) { 
		this.owner = owner;
		this.start();
	}

	private final synchronized void awaitWork() {
		try {			
			if (!woken)
				this.wait();
		}
		catch (Throwable t) {
			
		}
		// The flag is cleared after each wait, so the next empty poll waits again.
		woken = false;
	}
	
	public final synchronized void wakeUp() {
		woken = true;
		this.notify();
	}
	
	@Override
	public final void run() {
		while (running) {
			try {
				Tile tile = owner.pollTile();
				if (tile != null) {
					long start = System.currentTimeMillis();
					tile.load();
					// If the thread was stopped during the load, the tile's bitmaps are freed at
					// once.
					if (!this.running) tile.recycleBitmap();
				}
				else {
					this.awaitWork();
				}
			}
			catch (Throwable t) {
				
			}
		}
	}
}
