/*
 * Downloads an entry's pack file as an Android AsyncTask and then unpacks it into the entry's
 * directory, reporting progress on a 0 to 1000 scale. downloadFile first tries each URL in turn,
 * resuming from the bytes already on disk with a Range request, then extracts the zip, then any
 * nested zips. Once that succeeds, it runs the registered post-processors and deletes the pack
 * file. start either enqueues the entry with DownloadManager or runs it directly. Results are
 * integer codes: 3 done, 1 cancelled, negative for errors. onPostExecute turns these into listener
 * callbacks and always reports the finish to the manager.
 */
package com.obnomex.util.download.cache;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnomex.p4p.AppConfig;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class DownloadTask extends AsyncTask implements DownloadScheduler {

	private DownloadManager manager;
	private CacheEntry entry;
	/**
	 * Last computed progress out of 1000; listeners always receive this field, not the values
	 * passed through publishProgress.
	 */
	private int progress;
	private boolean stopRequested = false;
	private ProgressListener listener;
	private boolean queued = true;
	/**
	 * Weakly keyed, so registering a listener here does not keep it alive.
	 */
	private WeakHashMap<ProgressListener, Void> listeners = new WeakHashMap<ProgressListener, Void>();
	private WeakHashMap<CompletionListener, Void> completionListeners = new WeakHashMap<CompletionListener, Void>();
	/**
	 * Run in order after a successful unpack, before the pack file is deleted.
	 */
	private final List<Runnable> postProcessors = new ArrayList<Runnable>();
	
		
	DownloadTask(DownloadManager manager,CacheEntry entry, boolean queued) {
		this.manager = manager;
		this.entry = entry;
		this.queued = queued;
		this.progress = entry.getPercent(900);
	}

	/**
	 * Download fills 0 to 900, unpacking the rest. Example: done 500 of 1000 gives 450; once done
	 * reaches total, unpacked 30 of 60 gives 925 when depends is true and 950 when false, leaving
	 * 950 to 1000 for nested zips.
	 */
	private static int computePercent(final long done, final long total, final long unpacked, final long unpackTotal, boolean depends) {
		return ( done < total ? (int)(900*done / total ) : (int)( (depends?50:100) *unpacked/unpackTotal  + 900) );
	}
	
	/**
	 * Canonical paths are compared so names containing ".." or links cannot resolve outside the
	 * entry directory; such names throw IOException, which the unpack error path handles.
	 */
	private File resolveEntryFile(String name) throws IOException {
		File target = new File(this.entry.dir, name);
		String basePath = this.entry.dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside of target directory: " + name);
		}
		return target;
	}
	
	/**
	 * Listener keys are copied into a list first, so the callbacks run over a copy rather than
	 * over the weak map itself.
	 */
	private synchronized void notifyProgress(Integer...values) {
		if (listener != null) {
			listener.onProgress(this, this.progress, 1000);
		}
		synchronized (listeners) {
			List<ProgressListener> l = new ArrayList<ProgressListener>();
			for (ProgressListener pl : listeners.keySet()){
				l.add(pl);
			}
			for (ProgressListener l2 : l) {
				l2.onProgress(this, this.progress, 1000);
			}
		}
	}
	
	public static HttpClient createHttpClient() {
	    final DefaultHttpClient httpclient = new DefaultHttpClient();
	    httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM), new UsernamePasswordCredentials(AppConfig.instance.supportUrl, AppConfig.instance.accountUrl));
	    return httpclient;
	}
	
	/**
	 * Returns 3 when complete, 1 when cancelled, and -1, -2 or -3 for I/O, network or storage
	 * errors.
	 */
	final Integer downloadFile() {
		final byte[] buff = new byte[100000];
		
		final int COMPLETED = 3;
		final int CANCELLED = 1;
		final int ERR_IO = -1;
		final int ERR_NETWORK = -2;
		final int ERR_STORAGE = -3;
		
		final File targetFile = this.entry.getPackFile();
		// A progress update is due every half percent of the total size. Example: total 2,000,000
		// gives 10,000 bytes.
		long bytesPerPercent = 5*this.entry.getTotalSize() / 1000;
		long total = this.entry.getTotalSize(), done = targetFile.length();
		
		// If we didnt have "total size", we just override the downloaded bytes count
		if (total == -101) {
			done = 0;
		}
		
		// -101 means the total size is unknown, so the download always runs and the total comes
		// from the response later.
		if (done < total || total == -101) {
			
			InputStream in = null;
			FileOutputStream outs = null;
				
			String[] urls = this.entry.getUrls();
			if (urls == null) {
				urls = new String[]{this.entry.getUrl()};
			}
			int status = COMPLETED;
			int urlIndex = 0;
			// Try the URLs in turn until one of them delivers a stream.
			do {
				try {
					// save writes the selected URL into the metadata file before each attempt.
					this.entry.selectUrl(urlIndex);
					this.entry.save();
					// Connect
					
					if (!targetFile.exists()) {
						targetFile.createNewFile();
					}
					
					// The file is opened for appending when bytes already exist, to match the
					// Range request below.
					outs = new FileOutputStream(targetFile, done > 0);
					
					HttpGet get = new HttpGet(this.entry.getUrl());
					get.setHeader("User-Agent", AppConfig.instance.getUserAgent());
					BasicHttpParams params = new BasicHttpParams();
					
					//set the timeout in milliseconds until a connection is established
					int timeoutConnection = 5000;
					HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
					//set the socket timeout in milliseconds
					int timeoutSocket = 6000;
					HttpConnectionParams.setSoTimeout(params, timeoutSocket);
					get.setParams(params);		
					
					
					if (done > 0) {
						if (DownloadManager.debug) { Log.d("DlManager", "Starting download with range from "+done+" for:\n"+targetFile.getParentFile().getName()); }
						get.setHeader("Range", "bytes="+done+"-");
					} else {
						if (DownloadManager.debug) { Log.d("DlManager", "Starting download for:\n"+targetFile.getParentFile().getName()); }
					}
					HttpResponse response = DownloadTask.createHttpClient().execute(get);
					StatusLine responseStatus = response.getStatusLine();
			
					// The exception is caught below, the stream is closed and the next URL is
					// tried.
					if (responseStatus.getStatusCode() >= 400) { throw new Exception("Bad HTTP response-"+responseStatus.getStatusCode()+" "+responseStatus.getReasonPhrase());}
					// A full response instead of a partial one replaces the bytes already on disk.
					if (done > 0 && responseStatus.getStatusCode() != 206) {
						outs.close();
						outs = new FileOutputStream(targetFile, false);
						done = 0;
					}
					
					HttpEntity responseEntity = response.getEntity();
					
					if (total == -101) { 
						total = responseEntity.getContentLength();
					}
					if (total < 0) {
						total = 10*1024*1024; // Estimate 10 megs at least to get done to % displays.
					}
					if (DownloadManager.debug) { Log.d("DlManager", "ResponseStatus:"+responseStatus.toString()+" for:\n"+targetFile.getParentFile().getName()); }
					in = responseEntity.getContent();
				} catch (Throwable e) {
					Log.e("DlManager", "Error in URL selecting loop("+urlIndex+")", e);
					try {
						if (outs != null) outs.close();
					} catch (Exception e2) {}
					outs = null;
				}
				// The loop ends once a stream is obtained or every URL has been tried.
				urlIndex++;
			} while (in == null && urlIndex < urls.length);
			// If no URL delivered a stream, the first read fails and the error path below is taken.
			try {
				int count = 0;
				long percentBytes = 0;
				this.progress = computePercent(done, total, 0, 1, false);
				publishProgress(new Integer[]{this.progress});
				long last = System.currentTimeMillis();
				while ((count = in.read(buff)) > 0) {
					outs.write(buff, 0, count);
					done += count;
					percentBytes += count;
					// Updates need both enough new bytes (or the final byte) and more than 333 ms
					// since the last update, which limits UI callbacks.
					if ((percentBytes > bytesPerPercent || done == total) && System.currentTimeMillis()-last> 333 ) {
						last = System.currentTimeMillis();
						this.progress = computePercent(done, total, 0, 1, false);
						publishProgress(new Integer[]{this.progress});
						percentBytes = 0;
					}
					try {
						Thread.sleep(5);
					} catch (Exception e) {}
					// Checked after every chunk; throwing sends both cancellation and stop
					// requests to the shared error path.
					if (this.isCancelled() || this.stopRequested) {
						throw new Exception();
					}
				}
				
				try {
					outs.close();
				} catch (Exception e) {}
				try {
					in.close();
				} catch (Exception e) {}
			} catch (Exception e) {
				if (DownloadManager.debug) { Log.e("DlManager", "Error downloading zip", e); }
				
				// The entry is detached first; the cause is then guessed in order: cancellation,
				// missing storage, no network, else generic I/O.
				this.entry.detach();
				if (isCancelled()) {
					status = CANCELLED;
				} else if (!DownloadManager.isStorageAvailable()){ // Storage problem?
					status = ERR_STORAGE;
				} else if (!manager.isOnline()){ // No network
					status = ERR_NETWORK;
				} else {
					status = ERR_IO;
				}
				try {
					if (outs != null) outs.close();
				} catch (Exception e2) {}
				try {
					if (in != null) in.close();
				} catch (Exception e2) {}
				return status;
			} 
			
		}
		
		int zipLength = 0;
		
		long last = 0;

		long ttlBytes = 0;
		long doneBytes=0;
		Vector<String> children = new Vector<String>(5);
		ZipFile zipFile = null;
		FileOutputStream fos = null;
		Vector<ZipFile> zipFiles = new Vector<ZipFile>(5);
		try {
		 
	       // open zip file for reading
	       zipFile = new ZipFile(targetFile);
	 
	       // list all files in zip file
	       Enumeration<? extends ZipEntry> entries = zipFile.entries();
	       
	       // First pass: creates directories, records names ending in ".zip" for the nested stage,
	       // and sums uncompressed sizes for progress.
	       while (entries.hasMoreElements())
	       {
	       	// Create the required subfolders, collect nested zips and sum up the sizes
	          ZipEntry entry = entries.nextElement();
	          if (entry.isDirectory()) {
	        	  File folder = resolveEntryFile(entry.getName());
	        	  if (!folder.isDirectory()) {
	        		  folder.mkdirs();  
	        	  }
	          } else {
	        	  if (entry.getName().endsWith(".zip")) {
	        		  children.add(entry.getName());  
	        	  }
	        	  ttlBytes += entry.getSize();
	          }
	       }
	       
	       // write files ( that are not folders ) to disk
	       entries = zipFile.entries();
	       // Second pass writes file contents; a cancellation stops at the next chunk or entry,
	       // leaving a partly written file.
	       while (entries.hasMoreElements() && !isCancelled())
	       {
	          ZipEntry entry = entries.nextElement();
	          
	          if (!entry.isDirectory()) {
	        	  File entryFile = resolveEntryFile(entry.getName());
	        	  if (!entryFile.getParentFile().isDirectory()) {
	        		  entryFile.getParentFile().mkdirs();
	        	  }
	        	  
	        	  fos = new FileOutputStream(entryFile);
	        	  
	              int n;
	              InputStream entryContent = zipFile.getInputStream(entry);
	              while((n = entryContent.read(buff)) > 0){
	                if (isCancelled()) break;
	                fos.write(buff, 0, n);
	                doneBytes += n;
	                // The download part is passed as complete (1 of 1); with nested zips present,
	                // this stage is capped at 950.
	                this.progress = computePercent(1, 1, doneBytes, ttlBytes, !(children.isEmpty()) );
	                if (System.currentTimeMillis()-last > 100) {
						publishProgress(new Integer[]{this.progress});
						last = System.currentTimeMillis();
	                }
	              }
	              fos.close();
	          }
	       }
	       zipLength = children.size();
	       zipFile.close();
	       
	       //  If there are child zips
	       if (zipLength > 0) {
	    	   ttlBytes = 0;
	    	   doneBytes=0;
	    	   ZipFile childZip;
	    	   for (final String path : children) {
		    	   File f = new File(this.entry.dir, path);
		    	   childZip = new ZipFile(f);
		    	   zipFiles.add(childZip);
		    	   entries = childZip.entries();
	    		   while (entries.hasMoreElements())
				   {
					   // Create the required subfolders and sum up the sizes
					   ZipEntry entry = entries.nextElement();
					   if (entry.isDirectory()) {
						   File folder = resolveEntryFile(entry.getName());
						   if (!folder.isDirectory()) {
							   folder.mkdirs();  
						   }
					   } else {
						   ttlBytes += entry.getSize();
					   }
				   }
	    	   }
	    	   for (final ZipFile openZip : zipFiles) {
	    		   entries = openZip.entries();
	    		   while (entries.hasMoreElements() && !isCancelled())
				   {
					   ZipEntry entry = entries.nextElement();
					   
					   if (!entry.isDirectory()) {
						   
						   File entryFile = resolveEntryFile(entry.getName());
						   if (!entryFile.getParentFile().isDirectory()) {
							   entryFile.getParentFile().mkdirs();
						   }
				    	  
						   fos = new FileOutputStream(entryFile);
				    	  
						   int n;
						   InputStream entryContent = openZip.getInputStream(entry);
						   while((n = entryContent.read(buff)) > 0){
							   if (isCancelled()) break;
							   fos.write(buff, 0, n);
							   doneBytes += n;
							   // Example: 400 of 800 nested bytes gives 950 + 50*400/800 = 975.
							   this.progress = (int) (950+50*doneBytes/ttlBytes);
							   if (System.currentTimeMillis()-last > 100) {
									publishProgress(new Integer[]{this.progress});
									last = System.currentTimeMillis();
							   }
						   }
						   fos.close();
					        
						   if ( entryFile.getName().endsWith(".zip") ) {
							   // A zip found inside a nested zip is unpacked by FileUtils.unzip
							   // into a sibling directory whose name has dots replaced, for
							   // example "maps.zip" into "maps_zip".
							   FileUtils.unzip(entryFile, new File(this.entry.dir, entryFile.getName().replace('.', '_')), true);  
						   }
					   }
				   }
	    		   openZip.close();
	    	   }
	    	   for (final String path : children) {
	    		   File f = new File(this.entry.dir, path);
	    		   // Nested zip files are removed once extracted; only files named in the outer
	    		   // zip are deleted here.
	    		   f.delete();
	    	   }
	    	   
	       }
	       
	       if (!isCancelled()) {
	    	   synchronized (postProcessors) {
	    		   for (Runnable processor : postProcessors) {
	    			   processor.run();
	    		   }
	    	   }
	    	   // Deleting the pack file is what makes a reopened CacheEntry read status 3.
	    	   targetFile.delete();
	    	   return COMPLETED;
	       }
	       return CANCELLED;
		} catch (Throwable e) {
			try {
				if (fos != null) fos.close();
			} catch (Exception e3) {}
			try {
				if (zipFile != null) zipFile.close();
			} catch (Exception e3) {}
			for (final ZipFile openZip : zipFiles) {
				try {
					openZip.close();
				} catch (Exception e3) {}
			}
			if (isCancelled()) {
				return CANCELLED;
			} else if (!DownloadManager.isStorageAvailable()){ // Storage problem?
				if (DownloadManager.debug) {  Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", e); }
				return ERR_STORAGE;
			} else {
				if (DownloadManager.debug) { Log.e("DlManager", "Error unpacking zip", e); }
				try {
					// On an unpack error, the whole entry directory is deleted, pack file
					// included, so the next attempt downloads from scratch.
					DownloadManager.deleteRecursive(targetFile.getParentFile());
				} catch (Throwable e2) {}
				return ERR_IO;
			}
		}
	}
	
	@Override
	public final void addCompletionListener(CompletionListener listener){
		if ( listener != null) {
			synchronized (completionListeners) {
				completionListeners.put(listener, null);
			}	
		}
	}
	
	@Override
	public final void addListener(ProgressListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.put(listener, null);
			}
		}
	}

	@Override
	public final void addPostProcessor(Runnable processor) {
		synchronized (postProcessors) {
			postProcessors.add(processor);
		}
	}

	@Override
	public final synchronized void setListener(ProgressListener listener) {
		this.listener = listener;
	}
	
	
	@Override
	public final synchronized boolean start() {
		// An entry that is already downloading is left alone and reported as started.
		if (this.entry.getStatus() != 1) {
			// False is returned only when offline or storage is unavailable.
			if (!manager.isOnline() || !DownloadManager.isStorageAvailable()) {
				return false;
			} else {
				if (queued) {
					if (DownloadManager.debug) { Log.d("DlManager", "Start queued download of " + entry.getUrl());}
					// A non-zero enqueue result, or a task that has already been executed, puts
					// the entry in the waiting state instead of running it now.
					if (manager.enqueue(this.entry) != 0 || this.getStatus() != AsyncTask.Status.PENDING) {
						this.entry.setStatus(2);
					} else {
						this.entry.setStatus(1);
						// Up to API 10 execute is used; later versions run on the manager's
						// executor.
						if (Build.VERSION.SDK_INT <= 10) {
							this.execute(new Void[]{null});
						} else {
							this.executeOnExecutor( DownloadManager.executor, new Void[]{null} );
						}
					}
				} else {
					if (DownloadManager.debug) { Log.d("DlManager", "Start direct download of " + this.entry.getUrl());}
					if (this.getStatus() == AsyncTask.Status.PENDING) {
						this.entry.setStatus(1);
						manager.runDirect(this.entry);
						if (Build.VERSION.SDK_INT <= 10) {
							this.execute(new Void[]{null});
						} else {
							this.executeOnExecutor( DownloadManager.executor, new Void[]{null} );
						}
					} else if (this.entry.getStatus() != 1) {
						this.stop();
					}
				}
			}
		}
		return true;
	}
	
	@Override
	public final void abort() {
		// Cancels without marking the task as stopped
		stopRequested = false;
		this.cancel(true);
	}
	
	@Override
	public final int getProgress() {
		return this.progress;
	}
	
	@Override
	public final CacheEntry getEntry() {
		return this.entry;
	}

	@Override
	protected final Object doInBackground(Object... arg0) {
		return downloadFile();
	}
	
	/**
	 * Marking the stop makes CacheEntry.getTask delete the entry directory and build a fresh task
	 * on its next call.
	 */
	public final void stop() {
		this.stopRequested = true;
		this.cancel(true);
	}
	
	public final boolean isStopRequested() {
		return stopRequested;
	}

	@Override
	protected final void onPostExecute(Object result2) {
		Integer result = (Integer) result2;
		// Negative codes go to onError; every other code, including the cancelled code 1, marks
		// the entry done and notifies progress and completion listeners.
		if ( result < 0 ) {
			if (listener != null) {
				listener.onError(this);
			}
			synchronized (listeners) {
				List<ProgressListener> l = new ArrayList<ProgressListener>();
				for (ProgressListener pl : listeners.keySet()){
					l.add(pl);
				}
				for (ProgressListener l2 : l) {
					l2.onError(this);
				}
			}
		} else {
			this.entry.setStatus(3);
			if (this.listener != null) {
				this.listener.onProgress(this, this.progress, 1000);
			}
			synchronized (listeners) {
				List<ProgressListener> l = new ArrayList<ProgressListener>();
				for (ProgressListener pl : listeners.keySet()){
					l.add(pl);
				}
				for (ProgressListener l2 : l) {
					l2.onProgress(this, this.progress, 1000);
				}
			}
			synchronized (completionListeners) {
				List<CompletionListener> l = new ArrayList<CompletionListener>();
				for (CompletionListener pl : completionListeners.keySet() ){
					l.add(pl);
				}
				for (CompletionListener l2 : l) {
					l2.onComplete(this);
				}
			}
		}
		// This event is always called.
		manager.onTaskFinished(this);
	}

	@Override
	protected final void onPreExecute() {
		if (this.listener != null) {
			this.listener.onProgress(this, this.progress, 1000);
		}
		synchronized (listeners) {
			List<ProgressListener> l = new ArrayList<ProgressListener>();
			for (ProgressListener pl : listeners.keySet() ){
				l.add(pl);
			}
			for (ProgressListener l2 : l) {
				l2.onProgress(this, this.progress, 1000);
			}
		}
	}
	
	@Override
	protected final void onProgressUpdate(Object... values) {
		notifyProgress((Integer[]) values);
	}

	

}
