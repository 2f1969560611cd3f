/*
 * Holds a response's status code, body and a validity flag; the status stays 0 and the body null
 * until they are set.
 */
package com.obnomex.util;

public final class HttpResult<T> {
	protected T body = null;
	protected int statusCode = 0;
	protected boolean valid = true;

	public final void setStatusCode(int code) {
		this.statusCode = code;
	}
	
	public final void setBody(T body) {
		this.body = body;
	}
	
	public final void markFailed(boolean permanent) {
		valid = false;
	}
	
	public final boolean isSuccess() {
		// Only exactly 200 counts, e.g. 204 does not.
		return this.statusCode == 200 && valid;
	}
	
	public final T getBody() {
		return this.body;
	}

	public final boolean isValid() {
		return valid;
	}
}
