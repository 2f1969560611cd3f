/*
 * Holds only a private static comparator that orders Item objects by name.
 */
package com.obnomex.p4p.cache2;

import java.util.Comparator;

public final class ItemSorter {

	private static Comparator<Item>	itemNameComparator	= new ItemNameComparator();
}
