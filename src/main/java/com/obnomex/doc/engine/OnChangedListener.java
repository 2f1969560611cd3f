/*
 * Callback interface with a single no-argument notification that something changed.
 */
package com.obnomex.doc.engine;

public interface OnChangedListener
{

	public abstract void onChanged();

}
