package com.obnomex.paylib.google.util;

/**
 * Thrown when a text is not valid Base64.
 */
public class Base64DecoderException extends Exception {
	public Base64DecoderException(final String message) {
		super(message);
	}
}
