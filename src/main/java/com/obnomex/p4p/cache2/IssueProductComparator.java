/*
 * Sorts issues alphabetically by publication name, resolving each group through getPublication and
 * comparing case-sensitively as String.compareTo does.
 */
package com.obnomex.p4p.cache2;

import java.util.Comparator;

final class IssueProductComparator implements Comparator{

	@Override
	public final int compare(Object paramT1, Object paramT2) {
		
		Issue o1 = (Issue)paramT1;
		Issue o2 = (Issue)paramT2;
		return o1.getPublication().getName().compareTo(o2.getPublication().getName());

	}

}
