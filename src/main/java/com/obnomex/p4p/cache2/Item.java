/*
 * Name-only record; the no-argument constructor leaves the name null.
 */
package com.obnomex.p4p.cache2;

public final class Item {

	private String	name;

	public Item() {
	}

	public final String getName() {
		return this.name;
	}
}
