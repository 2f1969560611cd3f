/*
 * Background task that stores the item's app id as the account, syncs and prepares the item
 * against the app's cache and store, and validates its vouchers. Afterwards it gives the item
 * status 1 and publishes it as App state.
 */
package com.obnomex.p4p;

public final class LoadItemTask extends ExecutorAsyncTask {
	
	private InitResult item;
	
	public LoadItemTask(InitResult item) {
		this.item = item;
	}
	@Override
	protected Object doInBackground(Object... paramVarArgs) {
		// updateAccount may trigger App.onPreLaunch when this app id differs from the stored
		// account.
		AppSession.getInstance().updateAccount(item.info.appId);
		App.getInstance().syncAndPrepare( item, App.getInstance().getCache(), App.getInstance().getStore(), false, true );
		
		App.getInstance().getCache().validateVouchers( item );
		return item;
	}
	@Override
	protected void onPostExecute(Object result) {
		InitResult newItem = (InitResult) result;
		if( newItem != null ) {
			newItem.setStatus(1);
			App.getInstance().setState(newItem);
			App.getInstance().dispatchState();
		}
	}
}
