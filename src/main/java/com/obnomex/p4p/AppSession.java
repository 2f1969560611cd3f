/*
 * Holds the per-account encrypted settings store as a singleton and derives a device identity from
 * the Wi-Fi MAC address. initialize reads the MAC through fetchWifiMac, which may briefly switch
 * Wi-Fi on. It names the settings file by hashing the account uid with that MAC, and it replaces
 * the singleton and its encrypted cache when the account or MAC changes. getMacAddress2 keeps the
 * MAC in a static cache. When the Wi-Fi manager cannot supply it, it tries the sysfs address file
 * and then the wlan0 interface, and resolveMacCase picks whichever letter case already has a
 * settings file. Static helpers also report network state, language, locale and app version.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.p4p.cache2.EncryptedCache;
import com.obnomex.p4p.cache2.Group;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.SecureStorage;
import com.obnomex.util.HttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppSession extends SecureStorage {

	/**
	 * Assigned only in initialize, so getInstance returns null until initialize has run once.
	 */
	private static AppSession instance = null;

	/**
	 * getLanguage returns the device language only if it appears in this list; otherwise it
	 * returns DEFAULT_LANGUAGE.
	 */
	private static String[] LANGUAGES = { "de", "en", "fr", "cs", "es", "pl", "tr" };
	private static String DEFAULT_LANGUAGE = "de"; 
	/**
	 * Cleared by startSync and then set by NetworkCallback from each poll outcome; read through
	 * isEnabled.
	 */
	static AtomicBoolean enabled = new AtomicBoolean(true);	

	/**
	 * Process-wide cache of the resolved MAC. Once it is non-null, getMacAddress2 returns it
	 * without querying again, even for a newly initialized session.
	 */
	private static String cachedMac = null;
	/**
	 * MD5 of the MAC in the opposite letter case plus the bundle name. It is set as a side effect
	 * of MAC resolution and shown by getDisplayId.
	 */
	private static String macHash = null;
	/**
	 * Emptied at the start of each checkNetwork call, so it only holds the latest check.
	 */
	private static StringBuffer debugLog = new StringBuffer();
	
	private String language = DEFAULT_LANGUAGE;
	/**
	 * Filled lazily by getDeviceKey and kept for the life of this instance.
	 */
	private String cachedDeviceKey = null;
	private String appKey;
	private String deviceId;
	private String serverUrl;
	private Calendar calendar;
	
	/**
	 * The store is opened with the given file name and key, and existing data is loaded
	 * immediately so that getters see stored values.
	 */
	private AppSession(String settingsFile, byte[] key) {
		super( App.getInstance().getApplicationContext(), settingsFile, key );
		this.serverUrl = AppConfig.instance.shopUrl;
		this.calendar = Calendar.getInstance();
		System.currentTimeMillis();
		if( hasStoredData() )
			load();
	}

	public static AppSession getInstance() { return instance; }
	
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
	}

	@SuppressWarnings("deprecation")
	private static String getMacAddress2(WifiManager manager) {

		if( cachedMac != null )
			return cachedMac;

		String mac = null;

		try {
			mac = manager.getConnectionInfo().getMacAddress();
			// The manager's address is replaced when the API level is above 22 or when it reports
			// 02:00:00:00:00:00. On API 22 or lower, a null address throws here and the catch
			// returns null.
			if( Build.VERSION.SDK_INT > 22 || mac.equalsIgnoreCase("02:00:00:00:00:00") ) {
				// resolveMacCase keeps the sysfs address only if a settings file already exists
				// for it in lower or upper case.
				String fmac = readMacFile();
				if( fmac != null )
					mac = resolveMacCase( fmac );
				else
					mac = null;
				// Cached at this point only when a matching settings file was found.
				if( mac != null ) {
					cachedMac = mac;
					return mac;
				}
				// try the network interface as fallback
				mac = getWlanMac();
				if( mac != null ) {
					// fmac takes the raw interface address so it can still be used if no settings
					// file matches. If getWlanMac returns null, fmac keeps the unmatched sysfs
					// value.
					fmac = mac;
					mac = resolveMacCase( mac );
				}
				if( mac == null && fmac != null ) {
					// a mac was found but no settings file matches it: use it as is
					if( Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung") ) {
						// The returned case and the hashed case are opposite. For example,
						// aa:bb:cc:dd:ee:ff on a matching manufacturer becomes AA:BB:CC:DD:EE:FF,
						// while macHash hashes aa:bb:cc:dd:ee:ff plus the bundle name.
						fmac = fmac.toUpperCase();
						macHash = md5( fmac.toLowerCase() + AppConfig.instance.bundleName );
					}
					else {
						fmac = fmac.toLowerCase();
						macHash = md5( fmac.toUpperCase() + AppConfig.instance.bundleName );
					}
					mac = fmac;
				}
			}
			// Also reached when the manager's own address was accepted, so that value is cached
			// too. A null stored here leaves the cache empty.
			cachedMac = mac;
		}
		catch( Exception ex ) {
			// Any failure yields null and leaves cachedMac untouched.
			mac = null;
		}

		return mac;
	}

	/**
	 * Each letter case of the same MAC gives a different file name. A null MAC is concatenated as
	 * the text null.
	 */
	private static String buildSettingsFileName( String accountUid, String mac ) {
		return md5( accountUid + mac + ".settings" );
	}

	/**
	 * Returns true only when a new session was created. A rebuild happens when there is no
	 * instance, the uid differs, or a non-null MAC differs from the stored one; a null MAC alone
	 * never forces a rebuild.
	 */
	public static boolean initialize(Context context, String accountUid, String seedValue) {
	
		final String mac = fetchWifiMac(context);
		
		boolean initialized = false;
		if( instance == null || !instance.appKey.equals(accountUid) || (mac != null && instance.deviceId != null && !instance.deviceId.equals(mac)) ) {
			AppConfig.instance.clearUserAgent();
			
			String settingsFile = buildSettingsFileName( accountUid, mac );
			// The settings store and the cache both use a key derived from uid plus seed, so
			// another seed cannot read the same files.
			String secretKey = accountUid + seedValue;
			byte[] derivedKey = AppConfig.instance.deriveKeyPrimary( secretKey );
			instance = new AppSession( settingsFile, derivedKey );
			instance.appKey = accountUid;
			instance.deviceId = mac;
			// Written after the constructor's load, so it overrides any MAC stored earlier.
			instance.putString(201, mac);
			
			// init instance cache
			EncryptedCache.open( accountUid+mac+".p4pcache", DEFAULT_LANGUAGE, AppConfig.instance.deriveKeyPrimary( secretKey ) );
			
			// done initialized
			initialized = true;
		}
		return initialized;
	}
		  
	/**
	 * A print country of ch, in any case, puts feedUrl first; any other or missing country puts
	 * shopUrl first.
	 */
	public static String[] getServerUrls(Group group) {
		String groupCountry = group.getProperties().getPrintCountry();
		if( groupCountry != null && groupCountry.equalsIgnoreCase("ch") )
			return new String[]{ AppConfig.instance.feedUrl, AppConfig.instance.shopUrl };
		else
			return new String[]{ AppConfig.instance.shopUrl, AppConfig.instance.feedUrl };
	}
	
	public static Date currentDate() {
		return new Date();
	}

	public static String fetchWifiMac(Context context) {
	
		String mac = null;
		final WifiManager wifiMan = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
		mac = getMacAddress2( wifiMan );
		// Wenn Wifi deaktiviert dann aktivieren und Mac bis zu 50 Mal abfragen ob er schon verfügbar ist..
		boolean wifiEnabled = wifiMan.isWifiEnabled();
		if( mac == null && wifiMan.setWifiEnabled(true) ) {
			// 50 tries with a 50 ms sleep bound the wait to about 2.5 seconds; interrupted sleeps
			// are ignored.
			for( int i = 50; mac == null && i > 0; i-- ) {
				try {
					Thread.sleep( 50 );
				} 
				catch(Exception ex ) {
				}
				mac = getMacAddress2( wifiMan );
			}
			wifiMan.setWifiEnabled( wifiEnabled );
		}
		
		return mac;
	}

	/**
	 * Returns an empty string when the package cannot be found.
	 */
	public static String getAppVersion(Context context) {
		String v = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo( context.getPackageName(), 0 );
			v = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return v;
	}
    
	/**
	 * Marks the app disabled until a poll reports success through NetworkCallback.
	 */
	public static void startSync(final String url) {
		enabled.set(false);
		HttpUtil.startPolling(url, true, new NetworkCallback());
	}
	
	/**
	 * Hashes the default-charset bytes and writes each byte as two lowercase hex digits, giving 32
	 * characters; for example, 0x0A becomes 0a. Returns null if MD5 is unavailable.
	 */
	public static String md5(String r) {
		String ret = null;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update( r.getBytes() );
			byte[] digest = md.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// The 0xFF mask turns a negative byte such as -1 into ff instead of a
				// sign-extended ffffffff.
				String h = Integer.toHexString(0xFF & digest[i]);
				while( h.length() < 2 ) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			ret = hexString.toString();
		} catch( NoSuchAlgorithmException e ) {
			
		}
		return ret;
	}
	
	/**
	 * Tries lower case first and then upper case, returning the first form whose settings file for
	 * the current account can be opened, or null. It sets macHash from the other case. Without a
	 * PayLib instance, a fixed uid text is used.
	 */
	private static String resolveMacCase( String mac ) {
		String ret = null;
		String alt = null;
		String accountUid = PayLib.getInstance() == null? "NULL_ACCOUNT_UID" : PayLib.getInstance().getAccountUid();

		try {
			ret = mac.toLowerCase();
			String settingsFile	= buildSettingsFileName( accountUid, ret );
			( App.getInstance().openFileInput(settingsFile) ).close();
			macHash = md5( ret.toUpperCase() + AppConfig.instance.bundleName );
		}
		catch( Throwable thr ) {
			ret = null;
		}

		if( ret == null ) {
			try {
				alt = mac.toUpperCase();
				String settingsFile = buildSettingsFileName( accountUid, alt );
				( App.getInstance().openFileInput(settingsFile) ).close();
				ret = alt;
				macHash = md5( ret.toLowerCase() + AppConfig.instance.bundleName );
			}
			catch( Throwable thr ) {
				ret = null;
			}
		}

		return ret;
	}

	private static void appendLog( String str ) {
		debugLog.append( str );
		debugLog.append( '\n' );
	}

	/**
	 * True only when an active network exists and is both connected and available. Each step is
	 * logged to debugLog for later inspection.
	 */
	public static boolean checkNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		debugLog.setLength( 0 );
		appendLog( "NI: " + (networkInfo == null ? "NULL" : "OK") );
		if( networkInfo != null ) {
			appendLog( "Available: " + networkInfo.isAvailable() );
			appendLog( "isConnected: " + networkInfo.isConnected() );
			appendLog( "isConnecting: " + networkInfo.isConnectedOrConnecting() );
		}

		boolean netResult = (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
		appendLog( "netResult: " + netResult );
		return( netResult );
	}

	/**
	 * The device key, followed by macHash in parentheses when MAC resolution produced one.
	 */
	public String getDisplayId() {
		return( macHash == null ? getDeviceKey() : getDeviceKey() + " ( " + macHash + " )" );
	}

	public static boolean isEnabled() { return enabled.get(); }
	
	/**
	 * For example, a French locale returns fr, while an unlisted language such as it returns de.
	 */
	public static String getLanguage() {		
		String lang = Locale.getDefault().getLanguage();
		if( lang == null || lang.length() == 0 )
			lang = DEFAULT_LANGUAGE;
		for( int i = 0; i < LANGUAGES.length; i++ ) {
			if( LANGUAGES[i].equals(lang) ) {
				return lang;
			}
		}
		return DEFAULT_LANGUAGE;
	}
	
	/**
	 * Returns the first line of the card's sysfs cid file, or null on any error.
	 */
	public static String readSdCardId() {
		String sdCardId = null;
		try {
			File file = new File( "/sys/block/mmcblk0/device/cid" );
			BufferedReader reader = new BufferedReader( new FileReader(file) );
			sdCardId = reader.readLine();
			reader.close();
		}
		catch( Throwable ex ) {
			// ignore
		}
		return sdCardId;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Formats wlan0's hardware address as colon-separated lowercase hex. Returns null when wlan0
	 * is absent, has no address, or enumeration throws.
	 */
	private static String getWlanMac() {
		try {
			List<NetworkInterface> all = Collections.list( NetworkInterface.getNetworkInterfaces() );
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return null;
					}
					StringBuilder res1 = new StringBuilder();
					for( byte b : macBytes )
						res1.append(String.format("%02X:", b));
					if (res1.length() > 0) {
						res1.deleteCharAt(res1.length() - 1);
					}
					// Six octets make 17 characters (12 digits and 5 colons); a shorter address
					// throws and ends in the catch, returning null.
					String ret = res1.toString().toLowerCase().substring(0, 17 );
					return( ret );
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Keeps the first 17 characters of the wlan0 sysfs address file, or returns null when it is
	 * missing or unreadable.
	 */
	private static String readMacFile() {
		String mac = null;
		BufferedReader fi;
		try {
			fi = new BufferedReader( new FileReader("/sys/class/net/wlan0/address") );
			mac = fi.readLine();
			mac = mac.substring( 0, 17 );
			fi.close();
		}
		catch( FileNotFoundException e ) {
			e.printStackTrace();
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		return mac;
	}
	
	public void setServerUrl(final String serverUrl) { this.serverUrl = serverUrl; }

	/**
	 * Saves the new account right away. App.onPreLaunch runs only when a non-null account replaces
	 * a different non-null one, compared case-insensitively; a first assignment or the same
	 * account does not relaunch.
	 */
	public void updateAccount(final String newAccount) {
		final String oldAccount = getString(11, (String) null);
		putString(11, newAccount);
		save();
		if( newAccount != null && oldAccount != null && !oldAccount.equalsIgnoreCase(newAccount) ) {
			App.getInstance().onPreLaunch();
		}
	}

	/**
	 * The MD5 of the MAC plus bundle name is computed once per instance. The first call may toggle
	 * Wi-Fi inside fetchWifiMac and block for about 2.5 seconds.
	 */
	public String getDeviceKey() {
		App.getInstance().isLegacyMode();
		if( cachedDeviceKey == null ) {
			String mac = fetchWifiMac(App.getInstance().getApplicationContext());
			cachedDeviceKey = md5( mac + AppConfig.instance.bundleName );
		}
		return cachedDeviceKey;
	}

	public String getStoredAccount() {
		return getString(11, (String) null);
	}
	
	public String getCountryCode() {
		return getString(1, "de");
	}
	/**
	 * Maps the stored country code to a language_country tag, for example at to de_AT and cz to
	 * cs_CZ. Unknown codes fall back to de_DE.
	 */
	public String getLocale() {
		final String countryCode = getString(1, "de");
		return countryCode.equals("de") ? "de_DE" : countryCode.equals("ch") ? "de_CH" : countryCode.equals("at") ? "de_AT"
				: countryCode.equals("cz") ? "cs_CZ" : countryCode.equals("es") ? "es_ES" : countryCode.equals("pl") ? "pl_PL" : countryCode.equals("tr") ? "tr_TR" : "de_DE";
	}
	
	// keeps a stored 10 character account across the reset
	@Override
	public synchronized void reset() {
		// Read before super.reset so it can be written back and saved afterwards through
		// updateAccount.
		final String mac1 = getString(11, (String) null);
		super.reset();
		if( (mac1 != null) && (mac1.length() == 10) )
			updateAccount(mac1);
	}
}
