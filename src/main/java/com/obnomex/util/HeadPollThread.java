/*
 * Polls one URL with HEAD requests on its own thread until its RetryPolicy returns a negative
 * delay or an error ends the loop. It then removes its own entry from HttpUtil.pollers, so a later
 * startPolling call can start a new poller.
 */
package com.obnomex.util;

import com.obnomex.p4p.AppConfig;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

final class HeadPollThread extends Thread {
	private String url = null;
	private boolean secure = false;
	private RetryPolicy listener = null;
	
	public HeadPollThread( String url, boolean secure, RetryPolicy listener ) {
		this.url = url;
		this.secure = secure;
		this.listener = listener;
	}

	/**
	 * Synchronized with setListener, so a policy swapped in by startPolling is seen; with no
	 * policy the result is -1, which stops the loop.
	 */
	private synchronized int computeDelay( boolean serverAvailable, int statusCode ) {
		return listener == null ? -1: listener.getDelay( serverAvailable );
	}
	
	synchronized void setListener(RetryPolicy l) {
		this.listener = l;
	}
	
	@Override
	public final void run() {
		boolean cont = true;
		
		try {
			while ( cont ) {
				HttpClient client = null;
				
				if ( secure ) {
					client = HttpUtil.createAuthClient(AppConfig.instance.supportUrl, AppConfig.instance.accountUrl);					
				} else {
					client = HttpUtil.createClient();
				}
				
				
				boolean availableFlag = false;
				int statusCode = -1;
				
				try {
					HttpHead head = new HttpHead(url);
					HttpResponse resp = client.execute(head);
					statusCode = resp.getStatusLine().getStatusCode();
					// Any response counts as available, whatever its status; only an IOException
					// counts as down.
					availableFlag = true;
				} catch ( IOException io ) {
					availableFlag = false;
				} finally {
					client.getConnectionManager().shutdown();
				}

				int delay = computeDelay(availableFlag, statusCode);
				if ( delay < 0 ) {
					cont = false; 
				} else if ( delay > 0 ) {
					try {
						Thread.sleep(delay);
					} catch (Throwable t) {	}
				}
			}
		} catch ( Throwable t ) {
			// an unexpected failure ends the polling
		} finally {
			synchronized ( HttpUtil.pollers ) {
				HttpUtil.pollers.remove(url);
			}
		}
	}
		
	
}
