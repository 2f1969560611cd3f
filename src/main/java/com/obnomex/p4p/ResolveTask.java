/*
 * Background task that fetches payments for the key from the reset-app-id URL. When the result is
 * ok, it stores the returned app id as the account and processes its payments as sync items; the
 * result then goes to a ResolveCallback.
 */
package com.obnomex.p4p;

public final class ResolveTask extends ExecutorAsyncTask {
	
	private ResolveCallback callback;
	private String key;
	
	public ResolveTask(String key, ResolveCallback callback) {
		this.callback = callback;
		this.key = key;
	}
	@Override
	protected Object doInBackground(Object... paramVarArgs) {
		
		final App app = App.getInstance();
		final InitResult session = app.getSession();
		final ApiResult result = SubscriptionApi.fetchPayments( session.getMainJson().getResetAppIdUrl(), key, AppSession.getInstance().getDeviceKey() );
		PaymentsResult payments = null;
		if( result.success ) {
			payments = (PaymentsResult) result.value;
			// A successful but not-ok result is still returned, so the callback sees ok as false
			// rather than null.
			if( payments.ok ) {
				AppSession.getInstance().updateAccount( ((PaymentsResult)result.value).appId );
				App.getInstance().processSyncItems( ((PaymentsResult)result.value).payments, App.getInstance().getSession(), App.getInstance().getCache(), App.getInstance().getStore(), false, true );
			}
		}
		else {
			payments = null;
		}
		
		return payments;
	}
	@Override
	protected void onPostExecute(Object object) {
		final PaymentsResult result = (PaymentsResult) object;
		this.callback.onResolved( result );
	}
}
