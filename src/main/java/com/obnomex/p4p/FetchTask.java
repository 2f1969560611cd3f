/*
 * Background task that registers the key for this device. On success it runs App.checkUpdate and
 * turns the returned login info into a DecisionCallback result.
 */
package com.obnomex.p4p;

public final class FetchTask extends ExecutorAsyncTask {
	
	private DecisionCallback callback;
	private String key;
	
	public FetchTask(String key, DecisionCallback callback) {
		this.callback = callback;
		this.key = key;
	}
	@Override
	protected Object doInBackground(Object[] paramArrayOfObject) {

		final App app = App.getInstance();
		final InitResult session = app.getSession();
		final ApiResult result = SubscriptionApi.requestRegistration( session.getMainJson().getRegisterDeviceUrl(), key, AppSession.getInstance().getDeviceKey() );
		SsoLoginInfo info = null;
		// A failed or not-ok registration skips checkUpdate and yields null.
		if( result.success && ((RegistrationResult)result.value).ok ) {
			info = App.getInstance().checkUpdate( false );
		}
		else {
			info = null;
		}
		
		return info;
	}
	@Override
	protected void onPostExecute(Object object) {
		final SsoLoginInfo result = (SsoLoginInfo) object;
		if( result == null ) {
			this.callback.onDecision( false );
		}
		else if( result.hasAccess ) {
			this.callback.onDecision( true );
		}
		else {
			// A login without access reports false and also tells App the device is unsupported; a
			// null result reports false only.
			this.callback.onDecision( false );
			App.getInstance().onUnsupported();
		}
	}
}
