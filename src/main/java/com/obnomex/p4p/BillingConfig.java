/*
 * Loads eleven billing names from the billing.properties resource beside this class when the class
 * is first initialised, and exposes them through the single shared instance current. The fields
 * are plain public strings with no checks; SignedDataParser reads keyAlgorithm and
 * signatureAlgorithm from it.
 */
package com.obnomex.p4p;

import java.io.InputStream;
import java.util.Properties;

/**
 * Names that the Play billing provider binds and verifies with, loaded once from the plain settings
 * file billing.properties that ships beside this class. It holds no key.
 */
public final class BillingConfig {

	/**
	 * Built during class initialisation, so a read failure surfaces as an
	 * ExceptionInInitializerError on the first use of BillingConfig rather than as a half-filled
	 * instance.
	 */
	public static final BillingConfig current = load();

	public String serviceAction;
	public String servicePackage;
	public String signatureAlgorithm;
	public String keyAlgorithm;
	public String stubClassName;
	public String callbackClassName;
	public String stubFactoryMethod;
	public String setCallbackMethod;
	public String setDataMethod;
	public String verifyMethod;
	public String byteArrayClassName;

	private static BillingConfig load() {
		final Properties p = new Properties();
		try {
			// The name resolves relative to this class's package; a missing resource gives null,
			// which fails in load and close and ends in the catch below.
			final InputStream in = BillingConfig.class.getResourceAsStream("billing.properties");
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("billing.properties not readable", e);
		}
		final BillingConfig c = new BillingConfig();
		// A key absent from the file leaves its field null, and nothing here rejects that.
		c.serviceAction = p.getProperty("serviceAction");
		c.servicePackage = p.getProperty("servicePackage");
		c.signatureAlgorithm = p.getProperty("signatureAlgorithm");
		c.keyAlgorithm = p.getProperty("keyAlgorithm");
		c.stubClassName = p.getProperty("stubClassName");
		c.callbackClassName = p.getProperty("callbackClassName");
		c.stubFactoryMethod = p.getProperty("stubFactoryMethod");
		c.setCallbackMethod = p.getProperty("setCallbackMethod");
		c.setDataMethod = p.getProperty("setDataMethod");
		c.verifyMethod = p.getProperty("verifyMethod");
		c.byteArrayClassName = p.getProperty("byteArrayClassName");
		return c;
	}
}
