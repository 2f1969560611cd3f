/*
 * Static helpers for HTTP over the Apache client. Most helpers build a fresh client, usually
 * passing the configured supportUrl and accountUrl as username and password, send a GET, POST or
 * download, record the status code in an HttpResult and shut the client down in a finally block.
 * Text readers mark the result failed on IOException and leave the body null, while the download
 * and zip readers rethrow any failure unchecked. A map of HeadPollThread objects keeps at most one
 * HEAD poller per URL.
 */
package com.obnomex.util;

import com.obnomex.p4p.AppConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpUtil {
	/**
	 * Read each time a client is made, for both the connect and the socket timeout; 30 * 1000 is
	 * 30000 ms, and a change affects only clients made afterwards.
	 */
	public static int timeoutMs = 30 * 1000;

	/**
	 * Running pollers keyed by URL, guarded by synchronizing on the map itself both here and in
	 * HeadPollThread.
	 */
	final static HashMap<String, HeadPollThread> pollers = new HashMap<String, HeadPollThread>();
	
	
	/**
	 * Delegates to fetchText with no params, so an IOException yields a failed result rather than
	 * an exception.
	 */
	public static HttpResult<String> getText(String urlString) {
		return fetchText(urlString, null);
	}
	
	/**
	 * Writes the body to the file whatever the status code is, so callers must check the returned
	 * status.
	 */
	public static HttpResult<Void> downloadToFile(String urlString, File file) {
		HttpClient client = null;
		FileOutputStream outStream = null;
		try {
			HttpResult<Void> result = new HttpResult<Void>();
			client = createAuthClient(AppConfig.instance.supportUrl, AppConfig.instance.accountUrl);
			HttpGet method = new HttpGet(urlString);
			method.setHeader("User-Agent", AppConfig.instance.getUserAgent());
			
			HttpResponse response = client.execute(method);
			result.setStatusCode(response.getStatusLine().getStatusCode());
			
			InputStream instream = response.getEntity().getContent(); 
			final byte buf[] = new byte[1024 * 100];
			
			// Replaces any existing file rather than appending to it.
			if ( file.exists() ) {
				file.delete();
			}
			outStream = new FileOutputStream(file);
			// Copies in blocks of up to 102400 bytes until read returns -1; each short read, e.g.
			// 4096 bytes, is followed by a 100 ms pause.
			for ( int readBytes = instream.read(buf, 0, buf.length); readBytes >= 0; readBytes = instream.read(buf, 0, buf.length) ) {
				outStream.write(buf, 0, readBytes);
				// pause briefly after a short read
				try {
					if ( readBytes < buf.length ) {
						Thread.sleep(100);
					}
				} catch ( InterruptedException e ) {
					// Restores the interrupt flag before rethrowing, so the outer handler deletes
					// the partial file and the caller still sees the interruption.
					Thread.currentThread().interrupt();
					throw e;
				}
			}
			instream.close();
			outStream.flush();
			outStream.close();
			return result;
		} catch ( Throwable t ) {
			// A null stream means the failure came before the file was opened, so nothing is
			// deleted here.
			if ( outStream != null ) {
				try {
					outStream.close();
				} catch ( IOException e ) {
				}
				file.delete();
			}
			// Rethrows the original throwable as it is, checked or not.
			throw sneakyThrow(t);
		} finally {
			if ( client != null ) {
				client.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Rewrites every charset=macintosh in the body to charset=utf-8, matching the UTF-8 decoding
	 * fetchText used; a failed fetch has a null body and is returned unchanged.
	 */
	public static HttpResult<String> getTextUtf8(String urlString) {
		HttpResult<String> result = fetchText(urlString, null);
		if ( result.body != null ) {
			result.body = ((String)result.body).replaceAll("charset=macintosh", "charset=utf-8");
		}
		return result;
	}
	
	/**
	 * GETs the URL with the credentialed client and decodes the body as UTF-8 lines.
	 */
	private static HttpResult<String> fetchText(String urlString, HttpParams params) {
		HttpResult<String> result = new HttpResult<String>();
		StringBuilder responseBuilder = new StringBuilder();
		HttpClient client = null;
		
		// Created outside the try, so a failure here propagates instead of marking the result
		// failed.
		client = createAuthClient(AppConfig.instance.supportUrl, AppConfig.instance.accountUrl);
		
		try {
			HttpGet method = new HttpGet(urlString);
			method.setHeader("User-Agent", AppConfig.instance.getUserAgent());
			
			HttpResponse response = client.execute(method);
			result.setStatusCode(response.getStatusLine().getStatusCode());
			
			InputStream instream = response.getEntity().getContent(); 

			BufferedReader reader = new BufferedReader( new InputStreamReader(instream, "utf-8") );
			
			// readLine drops line endings and each line gets a newline, so a CRLF body such as
			// a\r\nb is stored as a\nb\n, always with a trailing newline.
			for ( String line = null; (line = reader.readLine()) != null; ) {
				responseBuilder.append(line + "\n");
			}
			instream.close();
			result.setBody(responseBuilder.toString());
		} catch ( IOException io ) {
			// A status code set before the failure stays, but the body remains null and isSuccess
			// returns false.
			result.markFailed(false);
		} finally {
			// Also runs for other exceptions, which then propagate to the caller.
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Works like fetchText but uses a plain client that carries no credentials.
	 */
	public static HttpResult<String> fetchTextOnce(String urlString, HttpParams params, boolean utf8) {
		HttpResult<String> result = new HttpResult<String>();
		StringBuilder responseBuilder = new StringBuilder();
		HttpClient client = null;

		client = createClient();
				
		try {
			HttpGet method = new HttpGet(urlString);
			method.setHeader("User-Agent", AppConfig.instance.getUserAgent());

			HttpResponse response = client.execute(method);
			result.setStatusCode(response.getStatusLine().getStatusCode());

			InputStream instream = response.getEntity().getContent(); 

			BufferedReader reader = new BufferedReader( new InputStreamReader(instream, "utf-8") );
			
			for ( String line = null; (line = reader.readLine()) != null; ) {
				responseBuilder.append(line + "\n");
			}
			instream.close();
			result.setBody(responseBuilder.toString());
		} catch ( IOException io ) {			
			result.markFailed(false);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}
	
	
	/**
	 * Moves any query string into a form-encoded POST body, e.g. x?a=1&b=2 posts a=1 and b=2 to x.
	 */
	public static HttpResult<String> postText(String urlString) {
		HttpResult<String> result = new HttpResult<String>();
		List<NameValuePair> params = null;
		
		int queryPos = urlString.indexOf('?');
		// queryPos > 0, so a URL that starts with ? is posted as it is.
		if ( queryPos > 0 ) {
			String queryString = urlString.substring(queryPos + 1);
			urlString = urlString.substring(0, queryPos);
			
			String paramStrings[] = queryString.split("&");
			if ( paramStrings.length > 0 ) {
				params = new ArrayList<NameValuePair>();
				for ( int i = 0; i < paramStrings.length; ++i ) {
					String paramStringParts[] = paramStrings[i].split("=");
					// Each pair needs a value after an '=', because index 1 is read; otherwise
					// this throws ArrayIndexOutOfBoundsException before any request is sent.
					params.add(new BasicNameValuePair(paramStringParts[0], paramStringParts[1]));
				}
			}
		}

		StringBuilder responseBuilder = new StringBuilder();
		HttpClient client = null;
		
		client = createAuthClient(AppConfig.instance.supportUrl, AppConfig.instance.accountUrl);
		
		try {
			HttpPost method = new HttpPost(urlString);
			if ( params != null ) {
				// Without a charset argument the entity uses the library's default, unlike
				// postForm, which passes UTF-8.
				method.setEntity(new UrlEncodedFormEntity(params));
			}
			method.setHeader("User-Agent", AppConfig.instance.getUserAgent());
			
			HttpResponse response = client.execute(method);
			result.setStatusCode(response.getStatusLine().getStatusCode());
			
			InputStream instream = response.getEntity().getContent(); 

			BufferedReader reader = new BufferedReader( new InputStreamReader(instream, "utf-8") );
			
			for ( String line = null; (line = reader.readLine()) != null; ) {
				responseBuilder.append(line + "\n");
			}
			instream.close();
			result.setBody(responseBuilder.toString());
		} catch ( IOException io ) {
			result.markFailed(false);
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return result;
	}
	
	/**
	 * Posts the given form fields, together with any query parameters of the URL,
	 * using the given client.
	 */
	public static HttpResult<String> postForm(HttpClient client, String urlString, HashMap<String, String> formParams) {
		// Form fields are added first, in the map's unspecified order, then the URL's query pairs;
		// a key present in both is sent twice.
		HttpResult<String> result = new HttpResult<String>();
		
		List<NameValuePair> params = null;
		if ( formParams != null && formParams.size() > 0 ) {
			params = new ArrayList<NameValuePair>();
			for ( Map.Entry<String, String> entry: formParams.entrySet() ) {
				params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		
		int queryPos = urlString.indexOf('?');
		if ( queryPos > 0 ) {
			String queryString = urlString.substring(queryPos + 1);
			urlString = urlString.substring(0, queryPos);
			
			String paramStrings[] = queryString.split("&");
			if ( paramStrings.length > 0 ) {
				if ( params == null ) {
					params = new ArrayList<NameValuePair>();
				}
				for ( int i = 0; i < paramStrings.length; ++i ) {
					String paramStringParts[] = paramStrings[i].split("=");
					params.add(new BasicNameValuePair(paramStringParts[0], paramStringParts[1]));
				}
			}
		}

		StringBuilder responseBuilder = new StringBuilder();
		
		try {
			HttpPost method = new HttpPost(urlString);
			if ( params != null ) {
				method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			method.setHeader("User-Agent", AppConfig.instance.getUserAgent());
			
			HttpResponse response = client.execute(method);
			result.setStatusCode(response.getStatusLine().getStatusCode());
			
			InputStream instream = response.getEntity().getContent(); 

			BufferedReader reader = new BufferedReader( new InputStreamReader(instream, "utf-8") );
			
			for ( String line = null; (line = reader.readLine()) != null; ) {
				responseBuilder.append(line + "\n");
			}
			instream.close();
			result.setBody(responseBuilder.toString());
		} catch ( IOException io ) {
			// The caller's client is neither created nor shut down here, so its lifetime stays
			// with the caller.
			result.markFailed(false);
		}
		
		return result;
	}
	
	/**
	 * Sets the two arguments as username and password for any host, port and realm.
	 */
	public static HttpClient createAuthClient(String username, String password) {
		DefaultHttpClient client = null;				
		try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	        HttpParams params = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(params, HttpUtil.timeoutMs);
	        HttpConnectionParams.setSoTimeout(params, HttpUtil.timeoutMs);
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));
	        // A thread-safe connection manager with http on port 80 and https on 443, using the
	        // default SSL socket factory.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	        client = new DefaultHttpClient(ccm, params);
		} catch (Throwable t) {
			client = createClient();
		}
		Credentials creds = new UsernamePasswordCredentials(username, password);
		client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM), creds);
		return client;
	}
	
	
	/**
	 * Plain client with both timeouts taken from timeoutMs and no credentials.
	 */
	public static DefaultHttpClient createClient() {
		HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HttpUtil.timeoutMs);
        HttpConnectionParams.setSoTimeout(params, HttpUtil.timeoutMs);
        return new DefaultHttpClient(params);
	}
	
	/**
	 * Returns true and starts a thread when the URL has no poller; otherwise it only swaps the
	 * running poller's policy and returns false.
	 */
	public static boolean startPolling(String urlString, boolean requireAuth, RetryPolicy retryPolicy) {
		synchronized ( pollers ) {
			// The lookup and the insert share the lock with the thread's own removal, so two calls
			// cannot start two pollers for one URL.
			HeadPollThread pollThread = pollers.get(urlString); 
			if ( pollThread != null ) {
				pollThread.setListener(retryPolicy);
				return false;
			} else {
				pollThread = new HeadPollThread(urlString, requireAuth, retryPolicy);
				pollers.put(urlString, pollThread);
				pollThread.start();
				return true;
			}
		}
	}
	
	/**
	 * Downloads a zip archive into memory and returns its first entry decoded as UTF-8; any
	 * failure is rethrown unchecked.
	 */
	public static HttpResult<String> getZippedText( String urlString ) {
		HttpResult<String> result = new HttpResult<String>();
		
		HttpClient client = createAuthClient(AppConfig.instance.supportUrl, AppConfig.instance.accountUrl);
		try {
			HttpGet method = new HttpGet(urlString);
			method.setHeader("User-Agent", AppConfig.instance.getUserAgent());
			
			HttpResponse response = client.execute(method);
			result.setStatusCode(response.getStatusLine().getStatusCode());
			
			InputStream instream = response.getEntity().getContent(); 
			final byte buf[] = new byte[1024 * 100];
			
			// Reading data from the input stream
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			for ( int readBytes = instream.read(buf, 0, buf.length); readBytes >= 0; readBytes = instream.read(buf, 0, buf.length) ) {
				outStream.write(buf, 0, readBytes);
				// Pauses 100 ms after each short read, as downloadToFile does, but any exception
				// from the sleep is dropped.
				try {
					if ( readBytes < buf.length ) {
						Thread.sleep(100);			
					}
				} catch ( Exception e ) {
				}
			}
			instream.close();
			
			byte[] resultingData = outStream.toByteArray();
			// Empties the buffer so it can collect the unzipped bytes.
			outStream.reset();
			
			// Setup a new stream and use the zip input stream to unzip the data
			ByteArrayInputStream bais = new ByteArrayInputStream(resultingData);
			
			// open the zip file stream
			ZipInputStream theFile = new ZipInputStream(bais);
			
			// internal zip file pointer
			ZipEntry entry = null;
			
			// An archive with no entry returns the status code with a null body.
			if ((entry = theFile.getNextEntry()) == null) {
				return result;
			}
									
			// Reads only up to the end of the first entry, so later entries are ignored.
			for ( int readBytes = theFile.read(buf, 0, buf.length); readBytes >= 0; readBytes = theFile.read(buf, 0, buf.length) ) {
				outStream.write(buf, 0, readBytes);
			}
			// close the internal zip entry
			theFile.closeEntry();

			// Close the zip file
			theFile.close();
			outStream.close();
			
			result.setBody(new String(outStream.toByteArray(), "utf-8")); 
		} catch ( Throwable t ) {
			throw sneakyThrow(t);
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Type erasure makes this cast unchecked, so a checked exception escapes without being
		// declared, and the return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
