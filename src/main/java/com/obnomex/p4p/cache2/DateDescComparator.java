/*
 * Orders Job objects by date, latest first; equal dates compare as zero.
 */
package com.obnomex.p4p.cache2;

import java.util.Comparator;

final class DateDescComparator implements Comparator {

	@Override
	public final int compare(Object o, Object o2) {
		Job jO = (Job)o;
		Job jO2 = (Job)o2;

		return jO.getDate().after(jO2.getDate()) ? -1 : jO.getDate().before(jO2.getDate()) ? 1 : 0;
	}
}
