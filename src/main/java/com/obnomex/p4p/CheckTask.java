/*
 * Background task that posts the given key and this device's key to the session's
 * unregister-device URL, then passes the activation outcome to a FlagCallback when it finishes.
 */
package com.obnomex.p4p;

public final class CheckTask extends ExecutorAsyncTask {
	
	private FlagCallback callback;
	private String key;
	
	public CheckTask(String key, FlagCallback callback) {
		this.callback = callback;
		this.key = key;
	}
	@Override
	protected Object doInBackground(Object[] paramArrayOfObject) {
		final App app = App.getInstance();
		final InitResult session = app.getSession();
		final ApiResult result = SubscriptionApi.requestActivation( session.getMainJson().getUnregisterDeviceUrl(), key, AppSession.getInstance().getDeviceKey() );
		Boolean flag = Boolean.FALSE;
		// True only when the request succeeded and the activation result reports ok; every other
		// outcome gives false.
		if( result.success && ((ActivationResult)result.value).ok ) {
			flag = Boolean.TRUE;
		}
		return flag;
	}
	@Override
	protected void onPostExecute(Object object) {
		final Boolean flag = (Boolean) object;
		this.callback.onChecked( flag );
	}
}
