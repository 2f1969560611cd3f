/*
 * Outcome of one FetchTask run: success flag, error string, and the parsed message list, which
 * stays null unless the server answered ok.
 */
package com.obnomex.p4p.inapp;

import java.util.List;

final class FetchResult {

	private String error;
	private boolean success;
	private List<InappMessage> messages;
	final FetchTask task;

	FetchResult(FetchTask task) {
		this.task = task;
	}

	final void setError(String error) {
		this.error = error;
	}

	final void setMessages(List<InappMessage> messages) {
		this.messages = messages;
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

	/**
	 * @return the messages
	 */
	final List<InappMessage> getMessages() {
		return messages;
	}

}
