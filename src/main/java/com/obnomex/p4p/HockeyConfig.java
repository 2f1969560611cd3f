package com.obnomex.p4p;

/**
 * Crash reporting listener: supplies test mode, sandbox flag and user agent from App and AppConfig.
 */
final class HockeyConfig extends net.hockeyapp.android.CrashManagerListener {
	
	final App app;
	
	HockeyConfig(App app) {
		this.app = app;
	}
	
	@Override
	public boolean ignoreDefaultHandler() {
		return app.isTestMode();
	}
	@Override
	public boolean shouldAutoUploadCrashes() {
		return app.isSandbox();
	}
	@Override
	public String getDescription() {
		return AppConfig.instance.getUserAgent();
	}
}
