/*
 * Orders messages by descending id, so higher ids sort first.
 */
package com.obnomex.p4p.inapp;

import java.util.Comparator;

final class IdComparator implements Comparator  {

	@Override
	public final int compare(Object s, Object r) {
		InappMessage item1 = (InappMessage)s;
		InappMessage item2 = (InappMessage)r;
		return item2.getMessageId() - item1.getMessageId();
	}

}
