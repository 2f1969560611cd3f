package com.obnomex.p4p;

/**
 * Supplies test mode, sandbox flag and user agent from App and AppConfig.
 */
final class HockeyConfig extends net.hockeyapp.android.g {
	
	final App app;
	
	HockeyConfig(App app) {
		this.app = app;
	}
	
	@Override
	public boolean a() {
		return app.isTestMode();
	}
	@Override
	public boolean b() {
		return app.isSandbox();
	}
	@Override
	public String c() {
		return AppConfig.instance.getUserAgent();
	}
}
