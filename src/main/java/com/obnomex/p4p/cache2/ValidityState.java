/*
 * Outcomes of a status check, each driving a different branch in CachedItem.refresh.
 */
package com.obnomex.p4p.cache2;

public enum ValidityState {
	VALID,
	INVALID,
	FAILED_TO_CHECK
}
