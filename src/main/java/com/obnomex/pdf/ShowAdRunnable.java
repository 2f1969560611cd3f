/*
 * Runs on the UI thread after an ad fails to load, removing that fragment's page from the reader
 * and reloading the page list.
 */
package com.obnomex.pdf;

final class ShowAdRunnable implements Runnable {
	
	final AdResponseListener listener;

	ShowAdRunnable(final AdResponseListener listener) {
		this.listener = listener;
	}
	
	@Override 
	public final void run() {
		
		if(PdfReaderActivity.getInstance() != null 
				&& listener.fragment.getPage() != null) {
			
			PdfReaderActivity.getInstance().removePage(listener.fragment.getPage());
			PdfReaderActivity.getInstance().reloadPages();
		}
	}
}
