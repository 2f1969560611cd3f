/*
 * Orders Item objects by name with a default-locale Collator fetched on every call.
 */
package com.obnomex.p4p.cache2;

import java.text.Collator;
import java.util.Comparator;

final class ItemNameComparator implements Comparator {

	@Override
	public final int compare(Object o, Object o2) {
		Item iO = (Item)o;
		Item iO2 = (Item)o2;

		Collator c = Collator.getInstance();
		return c.compare(iO.getName(), iO2.getName());
	}
}
