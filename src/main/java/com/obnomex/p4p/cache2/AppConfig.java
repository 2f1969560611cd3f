/*
 * Builds one app's configuration from server JSON: endpoint URLs, update timestamps, minimum app
 * versions, feedback addresses, free-form parameters and per-country PDF place settings.
 * findForApp picks the entry with a matching appId out of a JSON array, and parse takes a single
 * object; both hand off to fromJson, which fills the fields and remembers the source text for
 * getRawJson and toString. Parsing also writes companyId and a paused flag into the global
 * com.obnomex.p4p.AppConfig.instance, so it changes app-wide state. Required keys throw
 * JSONException, while optional ones fall back to null, empty strings, epoch dates or the
 * installed version.
 */
package com.obnomex.p4p.cache2;

import com.obnomex.p4p.App;

import java.io.DataOutput;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed values; every field is assigned only inside fromJson and is afterwards only
 * read through getters.
 */
public final class AppConfig implements CacheEntry {

    private String impressumUrl = null;
    private String impressumModified = null;
    private String privacyUrl = null;
    private String privacyModified = null;
    /**
     * Free-form string pairs from the optional parameters object; fromJson always creates this
     * map, and it stays empty when the key is absent.
     */
    private HashMap<String, String> parameters = null;
    private String externalAbo = null;
    /**
     * Parsed from advertisementsJSONUpdate; the epoch, Date(0), when that text does not parse with
     * the yyyy-MM-dd HH:mm:ss pattern.
     */
    private Date advertisementsUpdated;
    private Date categoriesUpdated;
    private Date pdfPlacesUpdated;
    private String minAndroidAppVersion;
    private String minKindleAppVersion;
    private String minBlackberryAppVersion;
    private String settings;
    private Date productsUpdated;
    private boolean ratePopup;
    private String downloadsReportUrl = null;
    private String richmediaIconsZipModified;
    private String richmediaIconsZipUrl;
    private String avTemplateZipModified;
    /**
     * Milliseconds of avTemplateZipModified, or 0 when it is missing or unparseable.
     */
    private long avTemplateZipModifiedMillis = 0;
    private String avTemplateZipUrl;
    /**
     * Exact JSON text this object was built from; for findForApp it is only the matched array
     * element, not the whole array.
     */
    private String rawJson;
    private String jtsvAboServerUrl;
    private boolean inAppMsg;
    private String inAppMessages;
    private String inAppMessagesConfirm;
    private String androidPricesCsvUrl;
    private String androidPricesCsvModified;
    private String akamaiUrl;

    private String appStoreLink;

    private String androidStoreLink;

    private String kindleStoreLink;

    private MessageManager helloMessages;
    private HashMap<String, String>feedbackEmail;

    private String advertisementsJSON;
    private String advertisementsJSONUpdate;
    private String appId;
    private String categoriesJSON;
    private String categoriesJSONUpdate;
    private int companyId;
    private String companyName;
    private String couponCheck;
    private String crashreportURL;
    private String getAppIdUrl;
    private String registerDeviceUrl;
    private String unregisterDeviceUrl;
    private String resetAppIdUrl;
    private String setResetFlagUrl;
    private String minVersion;
    private String paymentsBuyV2;
    private String paymentsList;
    private String paymentsProbeAbo;
    private String pdfPlacesJSONUpdate;
    private String productsJSON;
    private String productsJSONUpdate;
    private String pubPdfPlacesJSON;
    private String pubPdfPlacesJSONZIP;
    private String pushServerUrl;
    private int renderTimeout;
    private int topTitleLimit;
    private String updateText;

    //countries
    private HashMap<String, CountryPdfPlaces> countryPdfPlaces;

    /**
     * Leaves every field at its Java default; only fromJson fills them.
     */
    public AppConfig() {
    }

    /**
     * Returns the first array element whose appId string equals appId, or null when none matches;
     * elements without an appId key are skipped, and a non-object element makes getJSONObject
     * throw.
     */
    public static AppConfig findForApp(String rawJson, String appId) throws JSONException {
        JSONArray appConfigs = new JSONArray(rawJson);
        for(int i = 0; i < appConfigs.length(); i++){
            JSONObject currentAppconfig = appConfigs.getJSONObject(i);

            if(currentAppconfig.has("appId") &&
                    currentAppconfig.getString("appId").equals(appId)){
                // The element is re-serialized, so rawJson later holds just this entry.
                return AppConfig.fromJson(currentAppconfig, currentAppconfig.toString());
            }

        }
        return null;
    }

    /**
     * Reads keys in a fixed order; a missing required key throws out of the method, but global
     * writes already done (setCompanyId, and setPaused if reached) stay in place.
     */
    private static AppConfig fromJson(final JSONObject rawJson, String rawJsonRe) throws JSONException {

        // One pattern for every timestamp; parsing uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        AppConfig result = new AppConfig();
        result.rawJson = rawJsonRe;
        result.countryPdfPlaces = new HashMap<String, CountryPdfPlaces>();

        result.advertisementsJSON = rawJson.getString("advertisementsJSON");
        result.advertisementsJSONUpdate = rawJson.getString("advertisementsJSONUpdate");

        try {
            // Any parse failure, including a blank string, yields the epoch, so a bad timestamp
            // counts as older than any real one.
            result.advertisementsUpdated = sdf.parse(result.advertisementsJSONUpdate);
        } catch (final Throwable th) {
            result.advertisementsUpdated = new Date(0);
        }

        result.appId = rawJson.getString("appId");
        result.categoriesJSON = rawJson.getString("categoriesJSON");
        result.categoriesJSONUpdate = rawJson.getString("categoriesJSONUpdate");

        try {
            result.categoriesUpdated = sdf.parse(result.categoriesJSONUpdate);
        } catch (final Throwable th) {
            result.categoriesUpdated = new Date(0);
        }

        result.companyId = rawJson.getInt("companyId");
        // The company id is pushed into the global app config as soon as it is read.
        com.obnomex.p4p.AppConfig.instance.setCompanyId(result.companyId);

        result.companyName = rawJson.getString("companyName");
        result.couponCheck = rawJson.getString("couponCheck");
        result.crashreportURL = rawJson.getString("crashreportURL");
        result.getAppIdUrl = rawJson.getString("getAppIdUrl");
        result.minVersion = rawJson.getString("minVersion");
        result.paymentsBuyV2 = rawJson.getString("paymentsBuyV2");
        result.paymentsList = rawJson.getString("paymentsList");
        result.paymentsProbeAbo = rawJson.getString("paymentsProbeAbo");
        result.pdfPlacesJSONUpdate = rawJson.getString("pdfPlacesJSONUpdate");

        try {
            result.pdfPlacesUpdated = sdf.parse(result.pdfPlacesJSONUpdate);
        } catch (final Throwable th) {
            result.pdfPlacesUpdated = new Date(0);
        }

        result.productsJSON = rawJson.getString("productsJSON");
        result.productsJSONUpdate = rawJson.getString("productsJSONUpdate");

        try {
            result.productsUpdated = sdf.parse(result.productsJSONUpdate);
        } catch (final Throwable th) {
            result.productsUpdated = new Date(0);
        }

        result.pubPdfPlacesJSON = rawJson.getString("pubPdfPlacesJSON");
        result.pubPdfPlacesJSONZIP = rawJson.getString("pubPdfPlacesJSONZIP");
        result.pushServerUrl = rawJson.getString("pushServerUrl");

        // A missing ratePopup means false rather than an exception.
        result.ratePopup = rawJson.optBoolean("ratePopup", false);

        result.registerDeviceUrl = rawJson.getString("registerDeviceUrl");
        result.renderTimeout = rawJson.getInt("renderTimeout");
        result.topTitleLimit = rawJson.getInt("topTitleLimit");
        result.unregisterDeviceUrl = rawJson.getString("unregisterDeviceUrl");
        result.updateText = rawJson.getString("updateText");

        // The has() checks turn absent optional keys into null instead of the exception getString
        // would throw.
        result.impressumUrl = rawJson.has("impressumUrl") ? rawJson.getString("impressumUrl") : null;
        result.impressumModified = rawJson.has("impressumModified") ? rawJson.getString("impressumModified") : null;
        result.privacyUrl = rawJson.has("privacyUrl") ? rawJson.getString("privacyUrl") : null;
        result.privacyModified = rawJson.has("privacyModified") ? rawJson.getString("privacyModified") : null;
        // Unlike the legal-page keys around them, both reset URLs are required.
        result.setResetFlagUrl = rawJson.getString("setResetFlagUrl");
        result.resetAppIdUrl = rawJson.getString("resetAppIdUrl");
        result.jtsvAboServerUrl = rawJson.has("jtsvAboServerUrl") ? rawJson.getString("jtsvAboServerUrl") : null;
        result.inAppMsg = rawJson.optBoolean("inAppMsg", false);
        // optString with a null fallback gives null only when the key is absent.
        result.inAppMessages = rawJson.optString("inAppMessages", null);
        result.inAppMessagesConfirm = rawJson.optString("inAppMessagesConfirm", null);


        // Created unconditionally so lookups such as getGoogleSubsConfig work even without a
        // parameters object; each value is read with getString.
        result.parameters = new HashMap<String, String>();

        if (rawJson.has("parameters")) {
            final JSONObject parameters = rawJson.getJSONObject("parameters");
            final Iterator<String> parameterKeys = parameters.keys();

            while (parameterKeys.hasNext()) {
                final String name = parameterKeys.next();
                final String value = parameters.getString(name);

                result.parameters.put(name, value);
            }
        }

        try {
            // A missing key falls back to the installed version from the global config; the check
            // below applies the same fallback to an empty value, so both cases end the same way.
            result.minAndroidAppVersion = rawJson.getString("minAndroidAppVersion");
        } catch (final JSONException jex) {
            App.getInstance().getApplicationContext();
            result.minAndroidAppVersion = com.obnomex.p4p.AppConfig.instance.getVersion();
        }

        if (result.minAndroidAppVersion.length() == 0) {
            App.getInstance().getApplicationContext();
            result.minAndroidAppVersion = com.obnomex.p4p.AppConfig.instance.getVersion();
        }

        try {
            // Same missing-or-empty fallback as the Android minimum.
            result.minKindleAppVersion = rawJson.getString("minKindleAppVersion");
        } catch (final JSONException jex) {
            App.getInstance().getApplicationContext();
            result.minKindleAppVersion = com.obnomex.p4p.AppConfig.instance.getVersion();
        }

        if (result.minKindleAppVersion.length() == 0) {
            App.getInstance().getApplicationContext();
            result.minKindleAppVersion = com.obnomex.p4p.AppConfig.instance.getVersion();
        }

        // optString without a fallback returns an empty string for an absent key, which the
        // following check replaces with the installed version.
        result.minBlackberryAppVersion = rawJson.optString("minBlackberryAppVersion");

        if (result.minBlackberryAppVersion == null || result.minBlackberryAppVersion.length() == 0) {
            App.getInstance().getApplicationContext();
            result.minBlackberryAppVersion = com.obnomex.p4p.AppConfig.instance.getVersion();
        }
        // Empty string when settings is absent.
        result.settings = rawJson.optString("settings");

        // Store links become empty strings, not null, when absent.
        try {
            result.appStoreLink = rawJson.getString("appStoreLink");
        } catch (final JSONException jex) {
            result.appStoreLink = "";
        }

        try {
            result.androidStoreLink = rawJson.getString("androidStoreLink");
        } catch (final JSONException jex) {
            result.androidStoreLink = "";
        }

        try {
            result.kindleStoreLink = rawJson.getString("kindleStoreLink");
        } catch (final JSONException jex) {
            result.kindleStoreLink = "";
        }
        // Defaults to the epoch written in the same timestamp pattern, so a missing value reads as
        // the oldest possible modification.
        result.androidPricesCsvModified = rawJson.has("androidPricesCsvModified") ? rawJson.getString("androidPricesCsvModified") : "1970-01-01 00:00:00";
        result.androidPricesCsvUrl = rawJson.has("androidPricesCsvUrl") ? rawJson.getString("androidPricesCsvUrl") : null;
        result.externalAbo = rawJson.optString("externalAbo", null);
        result.downloadsReportUrl = rawJson.optString("downloadsReportUrl", null);
        // The global paused flag is true exactly when downloadsReportUrl is present and non-empty;
        // null comes from the absent-key fallback above.
        com.obnomex.p4p.AppConfig.instance.setPaused(result.downloadsReportUrl!=null && result.downloadsReportUrl.length()>0);
        // Any positive messageActive turns messages on; a missing key gives 0, so false.
        boolean messageActive = rawJson.optInt("messageActive", 0) > 0;

        // optJSONObject passes null when helloMessages is absent or not an object.
        result.helloMessages = MessageManager.load(rawJson.optJSONObject("helloMessages"), messageActive);

        //create countryPdf config
        final JSONObject countryPdfPlacesJson = rawJson.getJSONObject("countryPdfPlaceJSON");
        // countryPdfPlaceJSON is required; getJSONObject throws without it.
        final Iterator<String> countries = countryPdfPlacesJson.keys();
        while (countries.hasNext()) {
            // One CountryPdfPlaces per country, created with this config as its argument.
            CountryPdfPlaces cPlaceMap = new CountryPdfPlaces(result);
            final String country = countries.next();

            final JSONArray configsForCountry = countryPdfPlacesJson.getJSONArray(country);

            // Every array element overwrites the same four fields and re-puts the same object, so
            // a country listing two entries keeps the second entry's values; a country with an
            // empty array gets no map entry.
            for(int i = 0; i < configsForCountry.length(); i++){
                JSONObject jsonObject = configsForCountry.getJSONObject(i);
                cPlaceMap.pubPdfPlacesJSONZIP = jsonObject.getString("pubPdfPlacesJSONZIP");
                cPlaceMap.advertisementsJSON = jsonObject.getString("advertisementsJSON");
                cPlaceMap.pubPdfPlacesJSON= jsonObject.getString("pubPdfPlacesJSON");
                cPlaceMap.categoriesJSON= jsonObject.getString("categoriesJSON");
                result.countryPdfPlaces.put(country, cPlaceMap);
            }
        }

        App.getInstance();
        App.isLegacyMode();
        App.getInstance();
        App.isDevBuild();

        // feedbackEmailAndroid takes precedence over feedbackEmail; with neither, the empty object
        // yields an empty map.
        JSONObject feedbackEmails = new JSONObject();

        if (rawJson.has("feedbackEmailAndroid")) {
            feedbackEmails = rawJson.getJSONObject("feedbackEmailAndroid");
        } else if (rawJson.has("feedbackEmail")) {
            feedbackEmails = rawJson.getJSONObject("feedbackEmail");
        }

        result.feedbackEmail = new HashMap<>();
        Iterator<String> iterator = feedbackEmails.keys();
        while (iterator.hasNext()) {
            final String name = iterator.next();
            final String value = feedbackEmails.getString(name);

            result.feedbackEmail.put(name, value);
        }

        // The icon pair is all-or-nothing: if either key is missing, both fields are reset to
        // null.
        try {
            result.richmediaIconsZipModified = rawJson.getString("richmediaIconsZipModified");
            result.richmediaIconsZipUrl = rawJson.getString("richmediaIconsZipUrl");
        } catch (final Throwable th) {
            result.richmediaIconsZipModified = null;
            result.richmediaIconsZipUrl = null;
        }

        // May be null; sdf.parse(null) then throws, and the catch below turns that into 0.
        result.avTemplateZipModified = rawJson.optString("avTemplateZipModified", null);

        try {
            result.avTemplateZipModifiedMillis = sdf.parse(result.avTemplateZipModified).getTime();
        } catch (final Throwable th) {
            result.avTemplateZipModifiedMillis = 0;
        }

        result.avTemplateZipUrl = rawJson.optString("avTemplateZipUrl", null);

        // Empty string when akamaiUrl is absent.
        result.akamaiUrl = rawJson.optString("akamaiUrl");

        return result;
    }

    /**
     * Parses a single config object and keeps the given text verbatim as rawJson.
     */
    public static AppConfig parse(final String rawJson) throws JSONException {
        final JSONObject object = new JSONObject(rawJson);

        return AppConfig.fromJson(object, rawJson);
    }

    public final String getAndroidPricesCsvModified() {
        return androidPricesCsvModified;
    }

    public final String getAndroidPricesCsvUrl() {
        return androidPricesCsvUrl;
    }

    public final String getDownloadsReportUrl() { return downloadsReportUrl; }

    public final MessageManager getHelloMessages() {
        return helloMessages;
    }

    public final String getRichmediaIconsZipModified() {
        return richmediaIconsZipModified;
    }

    public final String getRichmediaIconsZipUrl() {
        return richmediaIconsZipUrl;
    }

    public final long getAvTemplateZipModifiedMillis() {
        return avTemplateZipModifiedMillis;
    }

    public final String getAvTemplateZipUrl() {
        return avTemplateZipUrl;
    }

    public final boolean getInAppMsg() {
        return inAppMsg;
    }

    public final String getInAppMessages() {
        return inAppMessages;
    }

    public final String getInAppMessagesConfirm() {
        return inAppMessagesConfirm;
    }

    public final String getRawJson() {
        return rawJson;
    }

    public final String getAkamaiUrl() {
        return akamaiUrl;
    }


    /**
     * Null when parameters held no googleSubsConfig entry.
     */
    public final String getGoogleSubsConfig() {
        return parameters.get("googleSubsConfig");
    }

    /**
     * Looks up by the exact country key used in countryPdfPlaceJSON; null for an unknown country.
     */
    public final CountryPdfPlaces getCountryPdfPlaces(String country){
        return countryPdfPlaces.get(country);
    }


    public final String getAndroidStoreLink() {
        return androidStoreLink;
    }

    /**
     * Writes no bytes, so this entry leaves nothing in the DataOutput.
     */
    @Override
    public final void writeTo(final DataOutput out) {
        // nothing is serialized
    }

    public final String getAdvertisementsJSONUpdate() {
        return advertisementsJSONUpdate;
    }

    public final String getCategoriesJSONUpdate() {
        return categoriesJSONUpdate;
    }

    public final int getCompanyId() {
        return companyId;
    }

    public final String getCouponCheck() {
        return couponCheck;
    }

    public final String getAppIdUrl() {
        return getAppIdUrl;
    }

    public final String getSetResetFlagUrl() {
        return setResetFlagUrl;
    }

    public final String getResetAppIdUrl() {
        return resetAppIdUrl;
    }

    public final String getPaymentsBuyV2() {
        return paymentsBuyV2;
    }

    public final String getPaymentsList() {
        return paymentsList;
    }

    public final String getPaymentsProbeAbo() {
        return paymentsProbeAbo;
    }

    public final String getPdfPlacesJSONUpdate() {
        return pdfPlacesJSONUpdate;
    }

    public final String getProductsJSON() {
        return productsJSON;
    }

    public final String getProductsJSONUpdate() {
        return productsJSONUpdate;
    }

    public final String getPushServerUrl() {
        return pushServerUrl;
    }

    public final boolean getRatePopup() {
        return ratePopup;
    }

    public final String getRegisterDeviceUrl() {
        return registerDeviceUrl;
    }

    public final String getUnregisterDeviceUrl() {
        return unregisterDeviceUrl;
    }

    public final String getUpdateText() {
        return updateText;
    }

    @Override
    public final String toString() {

        // Returns the source JSON, or noData for an instance made with the bare constructor.
        return  rawJson != null ? rawJson : "noData";

    }

    /**
     * Returns the internal map itself, so changes made by the caller are seen by this object.
     */
    public final HashMap<String, String> getFeedbackEmail() {
        return feedbackEmail;
    }

    public final String getImpressumUrl() {
        return impressumUrl;
    }

    public final String getImpressumModified() {
        return impressumModified;
    }

    public final String getPrivacyUrl() {
        return privacyUrl;
    }

    public final String getPrivacyModified() {
        return privacyModified;
    }

    /**
     * After fromJson this is the configured value or, when missing or empty, the installed
     * version.
     */
    public final String getMinAndroidAppVersion() {
        return minAndroidAppVersion;
    }

    public final String getSettings() {
        return settings;
    }

}
