package com.obnomex.pdftest;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the test app, loaded from the plain settings file private-data.properties that ships
 * beside this class. PdfTestApp passes the fields to the AppConfig constructor by position; the
 * file says which AppConfig value each one feeds.
 */
public final class PrivateData {

	public static PrivateData config = null;

	public String appName;
	public String appVersion;
	public String baseUrl;
	public String placesPath;
	public String issuesPath;
	public String downloadPath;
	public String purchasePath;
	public int appId;
	public String helloPath;
	public String mediaPath;
	public String statsPath;
	public String inappPath;
	public String registerPath;
	public String storeName;
	public String customName;
	public String lastError;
	public boolean connected;
	public String title;

	/**
	 * Reads the settings file into {@link #config}.
	 */
	public static synchronized void load() {
		final Properties p = new Properties();
		try {
			final InputStream in = PrivateData.class.getResourceAsStream( "private-data.properties" );
			try {
				p.load( in );
			} finally {
				in.close();
			}
		} catch ( Exception e ) {
			throw new IllegalStateException( "private-data.properties not readable", e );
		}
		final PrivateData d = new PrivateData();
		d.appName = p.getProperty( "appName" );
		d.appVersion = p.getProperty( "appVersion" );
		d.baseUrl = p.getProperty( "baseUrl" );
		d.placesPath = p.getProperty( "placesPath" );
		d.issuesPath = p.getProperty( "issuesPath" );
		d.downloadPath = p.getProperty( "downloadPath" );
		d.purchasePath = p.getProperty( "purchasePath" );
		d.appId = Integer.parseInt( p.getProperty( "appId", "0" ).trim() );
		d.helloPath = p.getProperty( "helloPath" );
		d.mediaPath = p.getProperty( "mediaPath" );
		d.statsPath = p.getProperty( "statsPath" );
		d.inappPath = p.getProperty( "inappPath" );
		d.registerPath = p.getProperty( "registerPath" );
		d.storeName = p.getProperty( "storeName" );
		d.customName = p.getProperty( "customName" );
		d.lastError = p.getProperty( "lastError", "" );
		d.connected = Boolean.parseBoolean( p.getProperty( "connected", "false" ).trim() );
		d.title = p.getProperty( "title" );
		config = d;
	}
}
