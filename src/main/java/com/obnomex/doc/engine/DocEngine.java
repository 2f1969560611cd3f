/*
 * Abstract base for document engines. It holds the animation settings, per-page properties and
 * tile slots that a subclass fills in, and forwards layout-changed and invalidate events to at
 * most one listener.
 */
package com.obnomex.doc.engine;

import java.util.List;

public abstract class DocEngine {
	AnimationParams settings;
	protected List<PageTile> pageSlots;
	PageProps[] pageProps;
	private EngineListener listener;

    protected DocEngine() {
    	super();
    }
    
    public final AnimationParams getSettings() {
    	return settings;
    }

    abstract void resume();
    
    public abstract DocumentRenderer getDocument();

    public abstract void showDocument(DocumentRenderer doc, int startPage, int firstPage, int lastPage, boolean pageStartIndependant);

    public abstract void stop();
    
    /**
     * Setting the listener and both notifications lock the engine, and a null listener makes both
     * notifications do nothing.
     */
    public final synchronized void setListener(EngineListener l) {
    	this.listener = l;
    }
  
    final synchronized void notifyLayoutChanged() {
    	if (this.listener != null) listener.onLayoutChanged();
    }

    final synchronized void notifyInvalidate() {
    	if (this.listener != null) listener.onInvalidate();
    }
}
