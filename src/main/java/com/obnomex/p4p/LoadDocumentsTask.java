/*
 * Looks up the document entries for a key on a background thread. A successful, non-empty list is
 * handed to App.importIssues while still in the background. The task then hides the optional
 * progress handler and passes the result to the listener. Because the import runs first, the
 * listener sees the result only after importIssues has returned.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressHandler;

import java.util.Vector;

public final class LoadDocumentsTask extends ExecutorAsyncTask {
	
	private DocumentsListener listener;
	private ProgressHandler progressDialog;
	
	public LoadDocumentsTask(ProgressHandler progressDialog, DocumentsListener listener) {
		this.progressDialog = progressDialog;
		this.listener = listener;
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		
		// The key is the first element of a String array passed to execute.
		String docKey = ((String[])params)[0];
		ApiResult<Vector<PdfDocumentEntry>> result = SubscriptionApi.fetchPdfDocuments(docKey);
		
		// fetchPdfDocuments never returns a null value, so size() needs no null check.
		if(result.success && result.value.size() > 0){
			App.getInstance().importIssues(result.value);
		}
		
		return result;
		
	}
	
	@Override
	protected final void onPreExecute() {
		if ( progressDialog!=null ) progressDialog.showProgress();
	}
	
	@Override
	protected final void onPostExecute(Object arg0) {
		
		ApiResult<Vector<PdfDocumentEntry>> result = (ApiResult<Vector<PdfDocumentEntry>>)arg0;

		if ( progressDialog!=null ) progressDialog.hideProgress();
		if ( listener!=null ) listener.onResult(result);
		
	}

}
