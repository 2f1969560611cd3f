/*
 * Single callback for an object that can be told to refresh itself.
 */
package com.obnomex.doc.engine;

public interface Refreshable {
	public void refresh();
}
