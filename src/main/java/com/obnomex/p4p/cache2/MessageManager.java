/*
 * Turns the server's message settings into stored message texts and pending flags for four kinds:
 * normal, update, end-of-life and tutorial. load builds a manager once: for the current language
 * it downloads each text when the file helper reports it stale or stored for another language,
 * deletes it when no entry exists, and for the tutorial downloads and unpacks a zip into external
 * storage. Static getters read stored texts back, the has methods report what load flagged, and
 * the dismiss methods clear flags, persisting only the update dismissal.
 */
package com.obnomex.p4p.cache2;

import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.util.HttpResult;
import com.obnomex.util.HttpUtil;
import com.obnomex.util.VersionComparator;
import com.obnomex.util.download.cache.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public final class MessageManager {
	
	/**
	 * Also used by MessageEntry to parse "messageModified" strings in this pattern.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Each flag starts false and is set only by load when a fresh text was fetched, so an
	 * unchanged stored message is not flagged again.
	 */
	private boolean normalPending = false;
	private boolean updatePending = false;
	private boolean eolPending = false;
	private boolean tutorialPending = false;
	
	private 
	HashMap<String,MessageEntry> normalMessages;
	private HashMap<String,MessageEntry> updateMessages;
	private HashMap<String,MessageEntry> eolMessages;
	private HashMap<String,MessageEntry> tutorialMessages;
	
	
	public static MessageManager load(JSONObject jSettings,boolean isOnline)
	{
		MessageManager manager = new MessageManager();
		// Offline or without settings, no messages are touched; only the tutorial state is
		// computed, with the app version as its own minimum.
		if (isOnline && jSettings != null) {
			manager.normalMessages = new HashMap<String, MessageEntry>();
			manager.updateMessages = new HashMap<String, MessageEntry>();
			manager.eolMessages = new HashMap<String, MessageEntry>();
			manager.tutorialMessages = new HashMap<String, MessageEntry>();

			parseMessages(jSettings.optJSONObject("Normal"), manager.normalMessages);
			parseMessages(jSettings.optJSONObject("Update"), manager.updateMessages);
			parseMessages(jSettings.optJSONObject("EOL"), manager.eolMessages);
			parseMessages(jSettings.optJSONObject("Tutorial"), manager.tutorialMessages);

			String lang = AppSession.getInstance().getLanguage();
			if (manager.normalMessages != null && manager.normalMessages.containsKey(lang)) {
				MessageEntry msg = manager.normalMessages.get(lang);
				String url = msg.messageUrl;
				if (url != null && url.length() > 0) {
					// The text is fetched only when stale, so normalPending is true only on the
					// run that downloads it; failed downloads are ignored.
					if (App.getInstance().getFileHelper().isStaleOrLanguageChanged("NORMAL_MESSAGE", msg.modified, lang)) {
						try {
							HttpResult<String> result = HttpUtil.getText(url);
							if (result.isValid()) {
								manager.normalPending = true;
								App.getInstance().getFileHelper().storeTextWithLanguage("NORMAL_MESSAGE", result.getBody(), msg.modified, lang);
							}
						} catch (Exception e) {
						}
					}
				}
			} else {
				// No entry for this language removes any stored normal message.
				manager.normalPending = false;
				App.getInstance().getFileHelper().deleteMessage("NORMAL_MESSAGE");
			}

			String appVersion = AppSession.getAppVersion(App.getInstance());
			if (manager.updateMessages != null && manager.updateMessages.containsKey(lang)) {
				MessageEntry msg = manager.updateMessages.get(lang);
				String url = msg.messageUrl;
				if (url != null && url.length() > 0) {
					if (App.getInstance().getFileHelper().isStaleOrLanguageChanged("UPDATE_MESSAGE", msg.modified, lang)) {
						try {
							HttpResult<String> result = HttpUtil.getText(url);
							if (result.isValid()) {
								App.getInstance().getFileHelper().storeTextWithLanguage("UPDATE_MESSAGE", result.getBody(), msg.modified, lang);

								// Session string 8 holds the version written by dismissUpdate. The
								// flag is set only when the entry's minVersion compares equal to
								// the running version and either nothing or a version comparing
								// above it was dismissed.
								String dismVer = AppSession.getInstance().getString(8, null);
								if (VersionComparator.compareVersions(msg.minVersion, appVersion) == 0) {
									if (dismVer == null || VersionComparator.compareVersions(dismVer, appVersion) > 0) {
										manager.updatePending = true;
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}
			} else {
				manager.updatePending = false;
				App.getInstance().getFileHelper().deleteMessage("UPDATE_MESSAGE");
			}

			if (manager.eolMessages != null && manager.eolMessages.containsKey(lang)) {
				MessageEntry msg = manager.eolMessages.get(lang);
				String url = msg.messageUrl;
				if (url != null && url.length() > 0) {
					if (App.getInstance().getFileHelper().isStaleOrLanguageChanged("EOL_MESSAGE", msg.modified, lang)) {
						try {
							HttpResult<String> result = HttpUtil.getText(url);
							if (result.isValid()) {
								manager.eolPending = true;
								App.getInstance().getFileHelper().storeTextWithLanguage("EOL_MESSAGE", result.getBody(), msg.modified, lang);
							}
						} catch (Exception e) {
						}
					}
				}
			} else {
				manager.eolPending = false;
				App.getInstance().getFileHelper().deleteMessage("EOL_MESSAGE");
			}

			Date tutModified = null;
			String tutUrl = null;
			String tutVersion = null;
			File tutFolder = getTutorialDir();
			if (manager.tutorialMessages != null && manager.tutorialMessages.containsKey(lang)) {
				MessageEntry msg = manager.tutorialMessages.get(lang);
				tutUrl = msg.messageUrl;
				tutModified = msg.modified;
				tutVersion = msg.minVersion;
			}
			// Without a URL or a parseable date the tutorial counts as withdrawn and the
			// downloaded copy is deleted, leaving only the bundled asset if there is one.
			if (tutUrl == null || tutModified == null) {
				// test for local file
				if (tutFolder != null && tutFolder.exists()) {
					DownloadManager.deleteRecursive(tutFolder);
				}

			} else if (tutUrl != null && tutUrl.length() > 0) {
				if (App.getInstance().getFileHelper().isStaleOrLanguageChanged("TUTORIAL_MESSAGE", tutModified, lang)) {
					boolean ok = false;
					try {
						// The zip is saved to ".tempTutorial" next to the ".tutorial" target
						// folder; the URL itself is stored as the text so the staleness check can
						// compare next time.
						File extDir = App.getInstance().getApplicationContext().getExternalFilesDir(null);
						File extTutFolder = new File(extDir, ".tempTutorial");

						ok = manager.downloadTutorial(tutUrl, tutFolder, extTutFolder);
						if (ok) {
							App.getInstance().getFileHelper().storeTextWithLanguage("TUTORIAL_MESSAGE", tutUrl, tutModified, lang);
						}
					} catch (Exception e) {
					} finally {
						// On any failure the half-filled target folder is removed so
						// getTutorialUrl falls back to the asset.
						if (!ok && tutFolder != null && tutFolder.exists()) {
							DownloadManager.deleteRecursive(tutFolder);
						}
					}
				}
			}
			// A null tutVersion, meaning no tutorial entry, is replaced by the app version inside
			// updateTutorialState.
			manager.updateTutorialState(appVersion, tutVersion);
		} else {
			String appVersion = AppSession.getAppVersion(App.getInstance());
			manager.updateTutorialState(appVersion, appVersion);
		}		
		return manager;
	}

	/**
	 * Returns whatever text load last stored, even after dismissNormal.
	 */
	static public String getNormalMessage() {
		return App.getInstance().getFileHelper().getText("NORMAL_MESSAGE");
	}

	/**
	 * Because the second test repeats the inner one without the version check, tutorialPending
	 * becomes true whenever a tutorial exists and either nothing or a version comparing above
	 * appVersion was dismissed; minVersion does not change the outcome.
	 */
	private void updateTutorialState(String appVersion, String minVersion) {
		if (minVersion == null) {
			minVersion = appVersion;
		}
		String tutPath = getTutorialUrl();
		// is a tutorial message present?
		if (tutPath != null) {
			String dismVer = AppSession.getInstance().getString(14, null);
			if (VersionComparator.compareVersions(minVersion, appVersion) == 0) {
				// is it newer tutorial version than was dismissed?
				if (dismVer == null || VersionComparator.compareVersions(dismVer, appVersion) > 0) {
					tutorialPending = true;
				}
			}
			if (dismVer == null || VersionComparator.compareVersions(dismVer, appVersion) > 0) {
				// is it newer tutorial version than was dismissed?
				tutorialPending = true;
			}
		} else {
			tutorialPending = false;
		}
	}

	/**
	 * Picks the "androidTab" block on large screens, otherwise "androidSm", and fills the given
	 * map keyed by language; values that are not JSON objects are skipped, and a null osList
	 * leaves the map empty.
	 */
	private static void parseMessages(JSONObject osList, HashMap<String, MessageEntry> normalMessages) {
		String osBlock;
		if(osList!=null) {
			App.getInstance().isLegacyMode();
			App.getInstance().isDevBuild();
			if(App.getInstance().isLargeScreen()) {
				osBlock = "androidTab";
			} else {
				osBlock = "androidSm";
			}
			JSONObject pObj = osList.optJSONObject(osBlock);
			if(pObj!=null) {
				Iterator<String> itr=pObj.keys();
				while(itr.hasNext()){
					String k=itr.next();
					MessageEntry e=MessageEntry.fromJson(pObj.optJSONObject(k));
					if(e!=null) {
						normalMessages.put(k, e);
					}
				}
			}
		}		
	}

	static public String getUpdateMessage() {
		return App.getInstance().getFileHelper().getText("UPDATE_MESSAGE");
	}
	
	static public String getEolMessage() {
		return App.getInstance().getFileHelper().getText("EOL_MESSAGE");
	}

	private boolean downloadTutorial(String uri, File toPath, File extTutFolder) {
		if (toPath == null || extTutFolder == null || uri == null) return false;

		// One 100,000-byte buffer serves both the download and the unzip.
		int bufferSize = 100 * 1000;
		final byte[] buffer = new byte[bufferSize];

		// The old temp file and target folder are removed first, so the append-mode stream below
		// starts from an empty file and no old tutorial files survive.
		if (extTutFolder.exists()) {
			extTutFolder.delete();
		}
		if(toPath.exists()){
			DownloadManager.deleteRecursive(toPath);
		}
		toPath.mkdirs(); // make dir to unzip to

		InputStream is = null;
		FileOutputStream fos=null;
		DefaultHttpClient client = null;
		try
		{
			if (!extTutFolder.exists()) {
				extTutFolder.createNewFile();
			}
			int numRead;
			
		        fos = new FileOutputStream(extTutFolder, true);
			
			HttpGet get = new HttpGet(uri);
			get.setHeader("User-Agent", AppConfig.instance.getUserAgent());

			BasicHttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 6000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			get.setParams(httpParameters);
			
			client = new DefaultHttpClient();
			client.getCredentialsProvider().setCredentials(
					new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT,AuthScope.ANY_REALM),
					new UsernamePasswordCredentials(AppConfig.instance.supportUrl, AppConfig.instance.accountUrl));

			HttpResponse response=client.execute(get);
			StatusLine statusLine = response.getStatusLine();
			// A status of 400 or above goes through the catch below and returns false.
			if(statusLine.getStatusCode() >= 400) {
				throw new Exception("Bad HTTP response-"+statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
			}			
			is = response.getEntity().getContent();
			
			while((numRead=is.read(buffer)) > 0)
			{
				fos.write(buffer, 0, numRead);					
				
				try {
					// Pauses 5 ms after each chunk, throttling the download.
					Thread.sleep(5);
				} catch(Exception e) {}
			}

		} catch (Exception e) {
			if(DownloadManager.debug) {
				Log.e("Tutorial", "Error downloading zip", e);
			}
			return false;
		} finally {
			// fos or is may still be null here; the nested catches swallow that so the client is
			// still shut down.
			try
			{
				try
				{
					fos.close();
				}
				catch (Exception e)
				{
				}
				is.close();
			}
			catch (Exception e)
			{
			}
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		
		ZipFile zipFile = null;
		try {
			// Each entry is resolved under toPath and skipped if its canonical path lies outside
			// it, so names like "../x" write nothing.
			zipFile = new ZipFile(extTutFolder);
			for(Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
			    ZipEntry entry = (ZipEntry)entries.nextElement();
			    if (entry.isDirectory()) {
			        // Assume directories are stored parents first then children.
			        File dir = new File(toPath, entry.getName());
			        if (isWithinDir(toPath, dir)) {
			            dir.mkdirs();
			        }
			        continue;
			    }
			    File outFile = new File(toPath.getPath() + "/" + entry.getName());
			    if (!isWithinDir(toPath, outFile)) {
			        continue;
			    }
			    
			    // on Android it's not sure if files within a zip are really ordered parents first before children
                File parentDir = outFile.getParentFile();
                if ((parentDir != null) && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
			    
			    FileOutputStream o = new FileOutputStream(outFile);
			    InputStream fileInput = null;
			    try {
			    	fileInput = zipFile.getInputStream(entry);
			    	for(int numRead = fileInput.read(buffer); numRead > 0; numRead = fileInput.read(buffer))
			    	{
			    		o.write(buffer, 0, numRead);
			    	}
			    } finally {
			    	try {
			    		if (fileInput != null) {
			    			fileInput.close();
			    		}
			    	} finally {
			    		o.close();
			    	}
			    }
			}
			zipFile.close();
			// The temp zip is deleted only after every entry has been written.
			extTutFolder.delete();
		} catch (Throwable e) {
			if(DownloadManager.debug) {
				Log.e("Tutorial", "Error extracting zip", e);
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException ioe) {
				}
			}
			return false;
		}		
		
		return true;
	}
	
	/**
	 * Compares canonical paths and appends the separator, so a sibling such as ".tutorialX" does
	 * not pass as inside ".tutorial".
	 */
	private static boolean isWithinDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Prefers a downloaded index.html as a file URI, then the bundled "tutorial.html" asset if it
	 * opens, else null, which updateTutorialState reads as no tutorial.
	 */
	private String getTutorialUrl() {
		String rs=null;
		File tutorialFile=new File(getTutorialDir(), "index.html");
		if (tutorialFile.exists()) {
			return Uri.fromFile(tutorialFile).toString();
		} else {
			try {
				InputStream is = App.getInstance().getResources().getAssets().open("tutorial.html");
				if (is != null) {
					is.close();
					return "file:///android_asset/tutorial.html";
				}
			} catch (Throwable t) {
			}
		}
		return rs;
	}

	private static File getTutorialDir() {
		File extDir = App.getInstance().getApplicationContext().getExternalFilesDir(null);
		return new File(extDir, ".tutorial");
	}

	public final boolean hasNormalMessage() {
		return normalPending;
	}

	public final boolean hasUpdateMessage() {
		return updatePending;
	}
	
	public final boolean hasEolMessage() {
		return eolPending;
	}

	public final void dismissNormal() {
		normalPending=false;
	}

	public final void dismissEol() {
		eolPending=false;
	}

	/**
	 * Unlike the other dismissals, it persists the current app version in session string 8, which
	 * load compares against on later runs.
	 */
	public final void dismissUpdate() {
		updatePending = false;
		String appVersion = AppSession.getAppVersion(App.getInstance());
		AppSession.getInstance().putString(8, appVersion);
		AppSession.getInstance().save();
	}

}
