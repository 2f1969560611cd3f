/*
 * Pairs a call's parsed value with a flag for transport or parse success.
 */
package com.obnomex.p4p;

public final class ApiResult<T> {
	
	public T value;
	public boolean success = true;
	
}
