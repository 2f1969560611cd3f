/*
 * Callbacks an engine fires when its page layout changes or it needs a redraw.
 */
package com.obnomex.doc.engine;

public interface EngineListener {
	public void onLayoutChanged();
	public void onInvalidate();
}
