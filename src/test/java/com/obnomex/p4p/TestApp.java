package com.obnomex.p4p;

import com.obnomex.p4p.cache2.SevenTexts;

/**
 * Test host: the concrete App of the p4p tests. Tests point AppConfig.instance at their own
 * local server with config(baseUrl).
 */
public class TestApp extends App {

	public static AppConfig config(String baseUrl) {
		return new AppConfig("test.app", "1.0", "Test", "test-key-primary", "user", "password", baseUrl, 900,
				null, null, "test-key-secondary", "test-key-tertiary", null, null, null);
	}

	@Override
	public String getTitle(Environment e) { return null; }

	@Override
	public SevenTexts createAboProvider() { return new SevenTexts("a", "b", "c", "d", "e", "f", "g"); }

	@Override
	protected AppConfig createConfig() { return config("http://127.0.0.1:9"); }
}
