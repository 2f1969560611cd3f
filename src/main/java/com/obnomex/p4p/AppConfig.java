/*
 * Holds the app's configuration. Some values are fixed at construction: labels, version, three key
 * strings, server URLs, the refresh interval and name prefixes. Beside them sits mutable runtime
 * state: the company id and the cover and file URL templates derived from it, a custom name and
 * the paused flag. Static fields act as process-wide switches and shared date formats, and the
 * static instance is the object ClientInfo reads. The class also describes the device through a
 * screen bucket and a user agent cached until clearUserAgent, and deriveKey mixes a stored key
 * string with a caller's string into 16 bytes.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnomex.p4p.cache2.SevenTexts;
import com.obnomex.resources.Display;

import java.text.SimpleDateFormat;

/**
 * Configuration object.
 *
 */
public final class AppConfig {

    public static final Environment environment = Environment.LIVE;
    public static boolean debug = false;

    /**
     * ClientInfo's getters dereference this, so it must be assigned before they are called; while
     * it is null they throw NullPointerException.
     */
    public static   AppConfig instance      = null;

    public final String  version;
    public final String  appLabel;
    public final String  bundleName;
    public final String  keyPrimary;
    public final String  keySecondary;
    public final String  keyTertiary;

    public final String  supportUrl;
    public final String  accountUrl;
    /**
     * Milliseconds, converted from the seconds passed to the constructor.
     */
    public final long    refreshIntervalMs;
    public final String  couponPrefix;
    public final String  restoredAboPrefix;
    public final String  baseUrl;
    public final String  companiesUrl;
    public final String  shopUrl;
    public final String  feedUrl;

    public final SimpleDateFormat  dateTimeFormat;

    /**
     * companyId and the three URL templates below are set together by setCompanyId; the templates
     * stay null until it runs.
     */
    public  int   companyId;

    public  String  coverLargeUrl;
    public  String  coverUrl;
    public  String  filesUrl;

    /**
     * 60 * 1000 = 60,000 ms, one minute.
     */
    public static int timeoutMillis = 60 * 1000;
    public static boolean sandboxMode = false;
    public static boolean restoreMode = false;
    public static boolean cacheEnabled = false;

    public static boolean  verbose  = false;

    private String customName = null;

    // paused state
    private boolean paused = false;

    public boolean connected = false;
    public   String  lastError = "";

    /**
     * 12 h = 43,200,000 ms and 7 days = 604,800,000 ms; both products fit in an int, so the int
     * arithmetic in the constructor is exact.
     */
    public final long halfDayMs;
    public final long weekMs;

    private byte[] secretKey = null;
    private byte[] secretIv  = null;
    private byte[] secretSalt= null;

    /**
     * null means getUserAgent rebuilds the string on its next call; clearUserAgent sets it back to
     * null.
     */
    private String cachedUserAgent = null;
    private String cachedLabel     = null;

    public static String preferencesName = "defaultAppPreferences";

    public static SevenTexts settings;

    /**
     * These shared SimpleDateFormat objects keep mutable state while formatting and parsing, so
     * using one from several threads at once needs outside synchronization.
     */
    public static final SimpleDateFormat dashDateFormat = new SimpleDateFormat("dd-MM-yyyy");
    public static final SimpleDateFormat dotDateFormat  = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat isoDateFormat  = new SimpleDateFormat("yyyy-MM-dd");

    public static String fileNamePattern = ".*yyyy_MM_dd.*";


    public static int minVersion = 1;

    /**
     * What the push server is told about this client.
     */
    public static final class ClientInfo {

        /** the GCM sender id; set from the app's settings */
        public static String  pushSenderId = null;

        public static boolean isNewsstand  = false;

        public static String getAppVersion() {

            // Delegates to the shared instance, so this reports the version passed to its
            // constructor, not the package's versionName.
            return instance.getVersion();
        }

        /** the app id the main JSON is chosen by */
        public static String getAppId() {

            // Returns the custom name when it is non-empty, otherwise the bundle name.
            return instance.getName();
        }
    }

    /** Most in-app messages kept in the store; the lowest ids are dropped beyond it. */
    public static int maxInappMessages = 20;

    /** Layouts of the in-app and hello message popups (PagerDialog); 0 turns the popup off. */
    public static int inappPopupLayout = Display.POPUP_INAPP;
    public static int helloPopupLayout = Display.POPUP_HELLO;

    //-----------------------------------

    /**
     * Creates a new AppConfig object.
     * @param companiesPath unused
     */
    public AppConfig(   final String  bundleName,
                        final String  version,
                        final String  bundleLabel,
                        final String  keyPrimary,
                        final String  supportUrl,
                        final String  accountUrl,
                        final String  baseUrl,
                        final int     refreshInterval,
                        final String  baseShopUrl,
                        final String  baseFeedUrl,
                        final String  keySecondary,
                        final String  keyTertiary,
                        final String  couponPrefix,
                        final String  restoredAboPrefix,
                        final String  companiesPath) {

        // companiesPath is not read; companiesUrl is built from baseUrl instead.
        super();

        this.version             = version;
        this.appLabel            = bundleLabel;
        this.bundleName          = bundleName;
        this.keyPrimary          = keyPrimary;
        this.keySecondary        = keySecondary;
        this.keyTertiary         = keyTertiary;

        this.supportUrl          = supportUrl;
        this.accountUrl          = accountUrl;
        // The interval arrives in seconds: 300 becomes 300,000 ms.
        this.refreshIntervalMs   = refreshInterval * 1000;
        // Only a null prefix falls back to the fixed default; an empty string is kept as given.
        this.couponPrefix        = couponPrefix == null ? "Coupon-" : couponPrefix;
        this.restoredAboPrefix   = restoredAboPrefix == null ? "Restored-Abo-" : restoredAboPrefix;
        this.baseUrl             = baseUrl;

        this.companiesUrl        = this.baseUrl + "/pdf/companies_v2.json";
        this.shopUrl             = baseShopUrl == null ? "" : baseShopUrl.replace("https://", "http://");
        this.feedUrl             = baseFeedUrl == null ? "" : baseFeedUrl.replace("https://", "http://");

        this.dateTimeFormat      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.halfDayMs           = 12 * 60 * 60 * 1000;  // 12 hours to millis
        this.weekMs              = 7 * 24 * 60 * 60 * 1000;  // 7 days to millis
    }

    //----------------------------------

    /**
     * Returns the app version name or 0.0.0
     */
    public static String getAppVersion(final Context c) {

        // Returned unchanged when the package lookup throws; the error is only logged.
        String r =  "0.0.0";

        try {

            final PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            r                    = pi.versionName;

        } catch (final Throwable e) {

            Log.e("getAppVersion", "Error", e);
        }
        return r;
    }

    /**
     * Returns the custom name if set, else the bundle name.
     */
    public final String getName() {

        // An empty custom name counts as unset, so setCustomName("") brings back the bundle name.
        return (customName != null && customName.length() != 0)    ? customName : bundleName;
    }

    public final void setCompanyId(final int c) {
        companyId    = c;
        coverLargeUrl  = baseUrl.replace("https://", "http://") + "/pdf/published/company/" + companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";
        coverUrl     = baseUrl.replace("https://", "http://") + "/pdf/published/company/" + companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";
        filesUrl     = baseUrl.replace("https://", "http://") + "/pdf/published/company/" + companyId + "/pdfplace/%d/files" + "/%d/%s";
    }

    /**
     * Sets a custom name.
     */
    public final void setCustomName(final String v) {customName = v;}

    /**
     * Sets the paused state.
     */
    public final void setPaused(final boolean v) {paused = v;}

    /**
     * Indicates if the app is paused.
     * @return true if paused.
     */
    public final boolean isPaused() {

        return paused;
    }

    /**
     * Derives a 128 bit primary key using keyPrimary and the passed key.
     */
    public final byte[] deriveKeyPrimary(final String key) {

        // 16 bytes is 128 bits; the same keyPrimary and key always give the same bytes under the
        // same default charset.
        return deriveKey(keyPrimary, key, 16);
    }

    /**
     * Returns the semantic app version name
     */
    public final String getVersion() {

        String r =  "0.0.0";

        try {
            // Returns the version given to the constructor, not the package versionName that
            // getAppVersion(Context) reads.
            r = version;
        } catch (final Throwable e) {

            Log.e("getAppVersion", "Error", e);
        }
        return r;
    }

    /**
     * Derives a 128 bit secondary key using keySecondary and the passed key.
     */
    public final byte[] deriveKeySecondary(final String key) {

        return deriveKey(keySecondary, key, 16);
    }

    /**
     * Derives a 128 bit tertiary key using keyTertiary and the passed key.
     */
    public final byte[] deriveKeyTertiary(final String key) {

        return deriveKey(keyTertiary, key, 16);
    }

    /**
     * Returns the Android version.
     * @return «4.3»
     */
    public static String getAndroidVersion() {

        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns the platform name 'android'.
     * @return name.
     */
    public static String getPlatform() {

        App.getInstance();
        App.isLegacyMode();
        return "android";
    }

    /**
     * Returns the device screen size and resolution «large-mdpi»
     */
    public static String getScreenBucket() {

        String msg;

        // Masking keeps only the size bits of screenLayout, giving one of the SCREENLAYOUT_SIZE
        // values, or 0 when the size is undefined.
        final int screenLayout  = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        final int densityDpi    = App.getInstance().getResources().getDisplayMetrics().densityDpi;

        // The density tiers are <=140 ldpi, <=180 mdpi, <=260 hdpi, <=340 xhdpi and xxhdpi above
        // that; a normal screen at 240 dpi gives "normal-hdpi". Above 260 dpi, every size case
        // yields a string starting with "xlarge-".
        switch (screenLayout) {

            case Configuration.SCREENLAYOUT_SIZE_SMALL: {
                msg = densityDpi <= 140 ? "small-ldpi"   :
                        densityDpi <= 180 ? "small-mdpi"   :
                                densityDpi <= 260 ? "small-hdpi"   :
                                        densityDpi <= 340 ? "xlarge-xhdpi" : "xlarge-xxhdpi";

            } break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL: {
                msg = densityDpi <= 140 ? "normal-ldpi"  :
                        densityDpi <= 180 ? "normal-mdpi"  :
                                densityDpi <= 260 ? "normal-hdpi"  :
                                        densityDpi <= 340 ? "xlarge-xhdpi" : "xlarge-xxhdpi";

            } break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE: {
                msg = densityDpi <= 140 ? "large-ldpi"  :
                        densityDpi <= 180 ? "large-mdpi" :
                                densityDpi <= 260 ? "large-hdpi" :
                                        densityDpi <= 340 ? "xlarge-xhdpi" : "xlarge-xxhdpi";

            } break;

            // 4 is the value of Configuration.SCREENLAYOUT_SIZE_XLARGE.
            case 4: /*Configuration.SCREENLAYOUT_SIZE_XLARGE */ {
                msg = densityDpi <= 140 ? "xlarge-ldpi"  :
                        densityDpi <= 180 ? "xlarge-mdpi" :
                                densityDpi <= 260 ? "xlarge-hdpi" :
                                        densityDpi <= 340 ? "xlarge-xhdpi" : "xlarge-xxhdpi";
            } break;

            // Reached for SCREENLAYOUT_SIZE_UNDEFINED (0) or any other value the mask can produce.
            default:
                msg = "unknown screen";
        }
        return msg;
    }

    /**
     * Shortcut. Returns «SAMSUNG / GT-I9505 ( large-mdpi )»
     */
    public final String getDeviceInfo() {

        return android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL + " ( " + getScreenBucket() + " )";
    }

    /**
     * Invalidates the user agent.
     */
    public final void clearUserAgent() {

        cachedUserAgent = null;
    }

    /**
     * Returns the user agent string.
     * @return e.g. «label 4.0.6 (Android 4.3;large-mdpi;de_CH;SAMSUNG / GT-I9505) - udid»
     */
    public final String getUserAgent() {

        // Once built, the string is reused as is, so a device key that only becomes available
        // later appears after clearUserAgent.
        if (cachedUserAgent != null) {

            return cachedUserAgent;

        } else {

            StringBuilder s  = new StringBuilder(appLabel);
            s.append(' ');
            s.append(version);
            s.append(' ');
            App.getInstance();
            App.isLegacyMode();
            s.append("(Android ");
            s.append(android.os.Build.VERSION.RELEASE);
            s.append(';');

            final int screenLayout  = App.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            final DisplayMetrics displayMetrics = App.getInstance().getResources().getDisplayMetrics();

            // There is no default branch: an undefined size appends nothing, leaving ";-" right
            // before the density.
            switch (screenLayout) {

                case Configuration.SCREENLAYOUT_SIZE_SMALL: {

                    s.append("small");
                } break;

                case Configuration.SCREENLAYOUT_SIZE_NORMAL: {

                    s.append("normal");
                } break;

                case Configuration.SCREENLAYOUT_SIZE_LARGE: {

                    s.append("large");
                } break;

                case 4: /*Configuration.SCREENLAYOUT_SIZE_XLARGE */ {

                    s.append("xlarge");
                }
            }
            s.append('-');

            // These thresholds differ from getScreenBucket: <=120 ldpi, <=160 mdpi, <=240 hdpi and
            // xhdpi above that, so 320 dpi and 480 dpi both give "xhdpi".
            if(displayMetrics.densityDpi <= 120) {

                s.append("ldpi");

            } else if(displayMetrics.densityDpi <= 160) {

                s.append("mdpi");

            } else if(displayMetrics.densityDpi <= 240) {

                s.append("hdpi");

            } else{

                s.append("xhdpi");
            }

            s.append(';');
            s.append(App.getInstance().getResources().getConfiguration().locale.toString());
            s.append(';');
            s.append(android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL);
            s.append(") - ");

            String udid = null;

            // The session may not exist yet; a missing or empty device key is written as "unknown
            // udid".
            if (AppSession.getInstance() != null) {

                udid = AppSession.getInstance().getDeviceKey();
            }
            if (udid != null && udid.length() > 0) {

                s.append(udid);

            } else {

                s.append("unknown udid");
            }
            cachedUserAgent = s.toString();

            return cachedUserAgent;
        }
    }

    /**
     * Mixes two strings into resultLength bytes. Both strings must be non-empty and resultLength
     * must be at least 6, since the first write goes to index 5; otherwise an
     * ArrayIndexOutOfBoundsException is thrown. String.getBytes uses the platform default charset.
     */
    private static byte[] deriveKey(final String keyA, final String keyB, final int resultLength) {

        byte[] keyAData = keyA.getBytes();
        byte[] keyBData = keyB.getBytes();

        // keyA is read forwards from its length mod 7, so a 10-byte keyA starts at index 3; keyB
        // is read backwards from its last byte.
        int    indexA   = keyAData.length % 7;
        int    indexB   = keyBData.length - 1;  // iterate backwards
        int    indexLoopA = keyAData.length;
        int    indexLoopB = keyBData.length;

        byte[] result = new byte[resultLength];
        int    mOut   = 5;

        // magic numbers
        int  l = 80;

        // 80 rounds; with a 16-byte result, each slot is visited 80 / 16 = 5 times.
        while (l-- > 0) {

            // The operation depends only on the slot index, so each slot always gets the same one.
            // With 16 bytes, slots 0,3,6,9,12,15 XOR in a keyA byte, slots 1,4,7,10,13 XOR in a
            // keyB byte, and slots 2,5,8,11,14 add keyA minus keyB.
            switch (mOut % 3) {

            case 0: {
                result[mOut] ^= keyAData[indexA];
            } break;

            case 1: {
                result[mOut] ^= keyBData[indexB];
            } break;

            case 2: {
                // The compound assignment narrows the result to a byte, so the sum wraps modulo
                // 256.
                result[mOut] += keyAData[indexA] - keyBData[indexB];
            } break;
            } // end switch

            // The three indices wrap independently, so when the lengths differ, each pass pairs
            // different bytes of the two keys.
            if (--indexB < 0)              indexB = indexLoopB - 1;
            if (++indexA >= indexLoopA)    indexA = 0;
            if (     ++mOut >= result.length) mOut  = 0;

        } // end while
        return result;
    }
}
