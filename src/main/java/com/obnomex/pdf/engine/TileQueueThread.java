/*
 * A background thread, started by its constructor, drains a tile queue kept in descending priority
 * order. It calls loadFromFile for priority 5 tiles and loadFromCache for all others, and passes
 * tiles that fail to the owner's insertTileSorted. When the queue is empty, the thread waits on
 * this object's monitor until enqueue notifies it.
 */
package com.obnomex.pdf.engine;

import java.util.ArrayList;

final class TileQueueThread extends Thread {
	
	final PdfPageTileManager owner;
	
	boolean running = true;
	protected ArrayList<Tile> queue = new ArrayList<Tile>();
	
	public TileQueueThread(final PdfPageTileManager owner) { 
		this.owner = owner;
		this.start();
	}

	private final synchronized void wakeUp() {
		this.notify();
	}
	
	private final synchronized Tile takeNext() {
		if (this.queue.isEmpty()) {
			return null;
		}
		else {
			return queue.remove(0);
		}
	}
	
	/**
	 * The emptiness check and the wait share enqueue's lock, so a notify cannot slip in between
	 * them.
	 */
	private final synchronized void awaitWork() {
		try {
			if (this.queue.isEmpty()) {
				this.wait();
			}
		}
		catch (Throwable t) {
			
		}
	}
	
	// replaces a queued tile with the same key and keeps the queue sorted by descending priority
	protected final synchronized void enqueue(final Tile tile) {		
		
		for (int u = 0; u < this.queue.size(); u++) {
			if (this.queue.get(u).getCacheKey().equals(tile.getCacheKey())) {
				this.queue.remove(u);
				break;
			}
		}
		
		for (int j = 0; j < this.queue.size(); j++) {
			// Example: with queue priorities [5,2,2], a new tile of priority 2 goes in at index 1,
			// so equal priorities are served newest first.
			if (tile.getPriority() >= this.queue.get(j).getPriority()) {	
				this.queue.add(j, tile);
				this.wakeUp();
				return;
			}
		}
		this.queue.add(tile);
		this.wakeUp();
	}
	
	@Override
	public final void run() {
		while (running) {
			try {
				Tile tile = this.takeNext();
				if (tile != null) {
					long start = System.currentTimeMillis();
					// A failed load returns the tile to the owner instead of dropping it.
					if (tile.priority == 5 ? !tile.loadFromFile() : !tile.loadFromCache()) {
						owner.insertTileSorted(tile);	
					}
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
