/*
 * Wraps android.util.Base64 with DEFAULT flags and turns its IllegalArgumentException on bad input
 * into the checked Base64DecoderException.
 */
package com.obnomex.paylib.google.util;

/**
 * Base64 decoding through Android's decoder.
 */
public final class Base64 {
	private Base64() {
	}

	public static byte[] decode(final String s) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch(final IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
