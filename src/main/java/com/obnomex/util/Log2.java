/*
 * Static logging state: a millisecond timestamp format, a map of Log2 instances keyed by string,
 * and a log directory.
 */
package com.obnomex.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public final class Log2 {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static HashMap<String, Log2> loggers = new HashMap<String, Log2>();
	public static File logDir = null;
	
	public static void init() {
	}
	
}
