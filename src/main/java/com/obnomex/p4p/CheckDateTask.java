/*
 * Queries the server on a background thread for the current date of a product in a group, then
 * hands the ApiResult to the listener once the task completes. The constructor picks which group's
 * id is sent. The product id arrives as the first element of the execute arguments. The optional
 * progress handler is shown before the query and hidden after the listener has run.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.cache2.Group;
import com.obnomex.util.gui.ProgressHandler;

public final class CheckDateTask extends ExecutorAsyncTask {
	
	private CurrentDateListener listener;
	private ProgressHandler progressDialog;
	private Group source;
	
	public CheckDateTask(Group source, ProgressHandler progressDialog, CurrentDateListener listener) {
		
		this.listener = listener;
		this.progressDialog = null;
		
		// A negative parent id marks a group with no parent, so its own id is used; any other
		// group is replaced by its parent.
		if ( source.getParentId()<0 ) {
			this.source = source;
		}
		else {
			this.source = source.getParent();
		}
		
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		
		// The cast requires that execute receives a String array, not loose Strings.
		String productId = ((String[])params)[0];
		
		ApiResult<CurrentDateResult> result = SubscriptionApi.fetchCurrentDate(source.getId(), productId);
		return result;
		
	}
	
	@Override
	protected final void onPreExecute() {
		if ( progressDialog!=null ) progressDialog.showProgress();
	}
	
	@Override
	protected final void onPostExecute(Object arg0) {
		
		ApiResult<CurrentDateResult> result = (ApiResult<CurrentDateResult>)arg0;
		if ( listener!=null ) listener.onResult(result);
		
		if ( progressDialog!=null ) progressDialog.hideProgress();
		
	}

}
