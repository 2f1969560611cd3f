/*
 * Base for cached records, holding an id, name, description, date and a finished flag that starts
 * false and is set by markFinished or by subclasses.
 */
package com.obnomex.p4p.cache2;

import java.util.Date;

public abstract class Entry {

	protected int		id;

	protected String	name, description;

	protected Date		date;
	
	protected boolean finished = false;

	public final String getName() {
		return this.name;
	}

	public final String getDescription() {
		return this.description;
	}

	public final boolean isFinished() {
		return this.finished;
	}
	
	public final void markFinished() {
		this.finished = true;
	}

	public final int getId() {
		return id;
	}

	public final Date getDate() {
		return this.date;
	}
}
