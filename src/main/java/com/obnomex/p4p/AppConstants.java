package com.obnomex.p4p;

/**
 * Constants shared by the p4p parts.
 */
public final class AppConstants {

	private AppConstants() {
	}

	/**
	 * HTTP Basic credentials for the in-app message server: the same user and password pair that
	 * every other request sends (AppConfig supportUrl/accountUrl). Read when first used, after the
	 * app has made its AppConfig.
	 */
	public static final class Http {
		public static String authUser = AppConfig.instance.supportUrl;
		public static String authPassword = AppConfig.instance.accountUrl;

		private Http() {
		}
	}
}
