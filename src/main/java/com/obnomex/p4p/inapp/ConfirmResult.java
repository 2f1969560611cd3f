/*
 * Outcome of one ConfirmTask run: a success flag and an error string, either NETWORK_PROBLEM,
 * GENERAL_ERROR or the server's own error text.
 */
package com.obnomex.p4p.inapp;

final class ConfirmResult {

	private String error;
	private boolean success;
	final ConfirmTask task;

	ConfirmResult(ConfirmTask task) {
		this.task = task;
	}

	final void setError(String error) {
		this.error = error;
	}

	final void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @return the success
	 */
	final boolean isSuccess() {
		return success;
	}

}
