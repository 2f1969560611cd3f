/*
 * Builds request URLs for the subscription server, sends them through HttpUtil, and parses the
 * JSON replies into ApiResult wrappers. Most URLs carry the device key from AppSession, and many
 * end with an appid parameter when an account is stored. ApiResult.success marks whether a reply
 * arrived and, in some methods, whether it parsed. The server's own verdict sits in the value's ok
 * or active flag. Replies are mostly a JSON array whose first object holds a status string,
 * compared ignoring case.
 */
package com.obnomex.p4p;

import android.os.Build;

import com.obnomex.p4p.cache2.IssueDownload;
import com.obnomex.util.HttpResult;
import com.obnomex.util.HttpUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionApi {
	
	/**
	 * Parses timestamp fields such as currentDate, using the default locale and time zone.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Day-only format, used here for startDate and by PurchaseEntry for purchase dates.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	
	/* ---------------- public api static methods ------------- */
	
	public static ApiResult<Vector<PdfDocumentEntry>> fetchPdfDocuments(String documentKey) {
		
		final String deviceKey = AppSession.getInstance().getDeviceKey();
		
		String url = App.getInstance().getSession().getMainJson().getCouponCheck();
		// The template's first placeholder becomes the device key and every remaining one the
		// document key. Example: a/%@/b/%@ with device D and key K gives a/D/b/K.
		url = url.replaceFirst("%@", deviceKey);
		url = url.replace("%@", documentKey);
		
		url += getAppIdParam();
		
		final ApiResult<Vector<PdfDocumentEntry>> result = new ApiResult<Vector<PdfDocumentEntry>>();
		// The value is never reassigned, so callers always get a non-null list, even on failure.
		result.value = new Vector<PdfDocumentEntry>();

		String str;
		
		try {
			
			HttpResult<String> resp = HttpUtil.postText(url);
			if (!resp.isSuccess()) {
				result.success = false;
				return result;
			}
			
			str = resp.getBody();
			
		} catch (Exception e) {
			result.success = false;
			return result;
		}
		
		try {
			JSONArray jsonArray = new JSONArray(str);
			JSONObject json = jsonArray.getJSONObject(0);
			
			// A notexists or unknown status, or any JSON or date error below, returns success
			// true. The list then holds only the entries added before that point.
			if ( json.getString("status").equalsIgnoreCase("notexists") ) {
				// nothing stored for this key
			}
			else if ( json.getString("status").equalsIgnoreCase("ok") ) {
				
				final Date currentDate = dateTimeFormat.parse(json.getString("currentDate"));
				
				// Three reply shapes are handled. A multiplePdfDocuments list shares the outer
				// pdfPlace. A multiplePdfPlaces list is used when no single pdfDocument is
				// present. Otherwise the outer object describes one document.
				if ( json.has("multiplePdfDocuments") ) {
					
					JSONArray arr = json.getJSONArray("multiplePdfDocuments");
					
					for ( int i=0; i<arr.length(); i++ ) {
						
						JSONObject obj = arr.getJSONObject(i);
						
						PdfDocumentEntry entry = new PdfDocumentEntry();
						entry.pdfDocument = obj.getInt("pdfDocument");
						entry.days = obj.getInt("days");
						// The place is read from the outer object, so every document in the list
						// gets the same place.
						entry.pdfPlace = json.getInt("pdfPlace");
						entry.documentKey = documentKey;
						// Entries are stamped with the server's currentDate, not the device clock.
						entry.date = currentDate;
						result.value.add(entry);
					}
					
				} else if ( !json.has("pdfDocument") ) {
					
					JSONArray arr = json.getJSONArray("multiplePdfPlaces");
					
					for ( int i=0; i<arr.length(); i++ ) {
						PdfDocumentEntry entry = new PdfDocumentEntry();
						entry.days = arr.getJSONObject(i).getInt("days");
						entry.pdfPlace = arr.getJSONObject(i).getInt("pdfPlace");
						entry.documentKey = documentKey;
						// Place-list entries keep pdfDocument -1.
						entry.date = currentDate;
						result.value.add(entry);
					}
				}
				else {
					PdfDocumentEntry e = new PdfDocumentEntry();
					e.pdfDocument = json.getInt("pdfDocument");
					e.days = json.getInt("days");
					e.pdfPlace = json.getInt("pdfPlace");
					e.documentKey = documentKey;
					e.date = currentDate;
					result.value.add(e);
				}
			}
			
		} catch (Exception e) {
		}
		
		return result;
		
	}
	
	/**
	 * Posts the sync JSON built by IssueDownload as the report query parameter of the given URL.
	 * The body is parsed as a single JSON object regardless of the HTTP outcome. success is false
	 * only when posting or parsing throws. A missing status counts as ERROR, so ok is false.
	 */
	public static ApiResult<ReportSendResult> sendReport(String url, List<IssueDownload> items) {
		final ApiResult<ReportSendResult> result = new ApiResult<ReportSendResult>();
		result.value = new ReportSendResult();
		
		final JSONObject json = IssueDownload.buildSyncJson(AppSession.getInstance().getDeviceKey(), AppConfig.instance.companyId, items);
				
		final String urlString = url+"?report="+json.toString();
		String str;

		try {
			final HttpResult<String> resp = HttpUtil.postText(urlString);
			str = resp.getBody();
			
			final JSONObject response = new JSONObject(str);
			String status = response.optString("status", "ERROR");
			result.value.ok = status.equalsIgnoreCase("ok");
			if (result.value.ok) {
				result.value.message = "OK";
			}
			else {
				result.value.message = response.optString("errorMessage", "no err msg..");
			}
			
			result.success = true;
			
		} 
		catch (Throwable e) {
			result.success = false;
		}
		
		
		
		return result;
	}
	
	/**
	 * Fills the first three placeholders of the URL template with token, sysid and op, in that
	 * order, then fetches it once.
	 */
	public static ApiResult<SimpleResult> sendFormRequest(String token, String sysid, String op, String url) {
		
		final ApiResult<SimpleResult> result = new ApiResult<SimpleResult>();
		result.value = new SimpleResult();
		
		final String req = url
				.replaceFirst("%@", token)
				.replaceFirst("%@", sysid)
				.replaceFirst("%@", op);
				
		final HttpResult<String> resp;
		final String value;
		try {
			resp = HttpUtil.fetchTextOnce(req, null, false);
			if ( ! resp.isSuccess() ) {
				result.success = false;
				return result;
			}
			value = resp.getBody();
			
			// A body containing either marker string sets ok and echoes op in code. Any other body
			// leaves success true with ok false.
			if (value.contains("Alles o.k.") || value.contains("ok")) {
				result.value.ok = true;
				result.value.code = op;
			}
		}
		catch (Throwable t) {
			result.success = false;
		}

		return result;
	}
	
	
	/**
	 * Fetches the device's payment list and parses it into products through fetchDocuments.
	 */
	public static ApiResult<Vector<ProductEntry>> fetchProducts(String fetchProductsUrl) {
		
		return fetchDocuments(fetchProductsUrl, true);
		
	}
	
	public static ApiResult<CurrentDateResult> fetchCurrentDate(int placeId, String productId) {
		
		final ApiResult<CurrentDateResult> result = new ApiResult<CurrentDateResult>();
		result.value = new CurrentDateResult();

		final String deviceKey = AppSession.getInstance().getDeviceKey();

		// Example: place 7 and product P give ...?udid=<device key>&product_id=P&pdf_place_id=7,
		// followed by &appid=<account> when one is stored.
		final String url = String.format(
				App.getInstance().getSession().getMainJson().getPaymentsProbeAbo()+"?udid=%s&product_id=%s&pdf_place_id=%d",
				deviceKey
				,productId
				,placeId
				)+getAppIdParam();
		String str;

		try {
			final HttpResult<String> resp = HttpUtil.postText(url);
			if (!resp.isSuccess()) {
				result.success = false;
				return result;
			}
			str = resp.getBody();
		}
		catch (Exception e) {
			result.success = false;
			return result;
		}
		
		try {
			final JSONArray arr = new JSONArray(str);
			final JSONObject o0 = arr.getJSONObject(0);
			// These ids are echoed only once the reply parses as an array with an object. An
			// earlier JSON error returns them unset while success stays true.
			result.value.productId = productId;
			result.value.pdfPlaceId = placeId;
			if ( o0.getString("status").equalsIgnoreCase("ok") ) {				
				result.value.ok = true;
				// A missing or unparsable currentDate leaves the field null but keeps ok true.
				try {
					result.value.currentDate = dateTimeFormat.parse( o0.getString("currentDate") );
				}
				catch (Throwable t) {
				}
			}
			
			return result;
		} 
		catch (JSONException e1) {
			return result;
		}
		
	}
	
	public static ApiResult<VerifyResult> checkSubscription(String productId, int days, int placeId, int docId, Date currentDate, String transactionId, String url) {
		
		final ApiResult<VerifyResult> result = new ApiResult<VerifyResult>();				
		result.value = new VerifyResult();
		result.value.pdfPlaceId = placeId;
		result.value.pdfDocumentId = docId;
		result.value.productId = productId;
		
		final SimpleDateFormat dfUrl = new SimpleDateFormat("yyyy-MM-dd");
		String date = "";
		// Only the day of the caller's currentDate is sent; its time of day is dropped.
		date += "date="+URLEncoder.encode(dfUrl.format(currentDate));
		
		final String deviceKey = AppSession.getInstance().getDeviceKey();

		// Parameter order: udid, product_id, days, pdf_place_id, pdf_document_id, date, country,
		// sys. Example: days 30, place 7 and document -1 produce
		// &days=30&pdf_place_id=7&pdf_document_id=-1.
		url = url+String.format(
			"?udid=%s&product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d&%s&country=%s&sys=%s"
			, deviceKey, productId, days, placeId, docId, date
			, AppSession.getInstance().getCountryCode(), AppConfig.getPlatform());
		
		// transactionId is appended only when it is non-null and non-empty.
		if(transactionId!=null && transactionId.length()>0) {
			url += "&transactionId="+transactionId;
		}
		
		url += getAppIdParam();
		
		// Avoid null value as ssoId
		String ssoId = AppSession.getInstance().getString(12, null);
		String ssoParam = (ssoId == null) ? "" : "&ssoId=" + ssoId;
		url = url + ssoParam;

		String str = null;
		
		try {
			final HttpResult<String> resp = HttpUtil.postText(url);
			if (!resp.isSuccess()) {
				result.success = false;
				return result;
			}
			str = resp.getBody();
		}
		catch (Exception e) {
			result.success = false;
			return result;
		}
		
		// From here on, success stays true even if the body fails to parse. active turns true only
		// at the end of a fully parsed ok reply.
		result.success = true;
		result.value.active = false;
		
		
		try {
			
			final JSONArray arr = new JSONArray(str);
			final JSONObject o0 = arr.getJSONObject(0);

			if ( o0.getString("status").equalsIgnoreCase("ok") ) {
				
				final Calendar c = Calendar.getInstance();
				
				// currentDate must match the timestamp format and startDate the day-only format. A
				// mismatch throws and leaves active false, with the earlier fields possibly
				// already filled.
				result.value.currentDate = dateTimeFormat.parse( o0.getString("currentDate") );
				result.value.startDate = dateFormat.parse( o0.getString("startDate") );
				result.value.days = o0.getInt("days");
				//fetch startDate, calculate endDate
				
				c.setTime(result.value.startDate);
				// Calendar.add carries across month and year ends. Example: day 360 of a 365-day
				// year plus 10 days gives day 5 of the next year.
				c.add(Calendar.DAY_OF_YEAR, result.value.days);
				result.value.endDate = c.getTime();
				
				if ( o0.has("verify") ) {
					result.value.verify = o0.getString("verify");
				}
				
				if ( o0.has("orderId") ) {
					result.value.orderId = o0.getString("orderId");
				}

				// The fallback spares callers a null check on verify.
				if ( result.value.verify==null ) {
					result.value.verify = "no";
				}
				
				result.value.active = true;
			}
			
		} 
		catch (Exception e1) {
			
		}
		
		return result;
		
	}
	
	/**
	 * Sends a GET with udid and device parameters. On an HTTP failure, value is an empty
	 * SsoLoginInfo. If fetching or parsing throws, value stays null and success is false, so
	 * callers must check success before reading value.
	 */
	public static ApiResult<SsoLoginInfo> fetchSsoInfo(String url, String udid) {
		
		final ApiResult<SsoLoginInfo> r = new ApiResult<SsoLoginInfo>();
		try {
			final String u = url + "?udid=" + udid + buildDeviceParams();
			final HttpResult<String> res = HttpUtil.getText(u);
			
			if (res.isSuccess()) {
				r.value = new SsoLoginInfo(res.getBody());
				r.success = true;
			}
			else {
				r.value = new SsoLoginInfo();
				r.success = false;
			}
			
			return r;
		}
		catch (Throwable t) {
		}
		
		r.success = false;
		
		return r;
	}
	
	public static ApiResult<PaymentsResult> fetchPayments(String url, String appid, String udid) {
		
		final ApiResult<PaymentsResult> r = new ApiResult<PaymentsResult>();
		
		final String u = url + "?udid=" + udid + "&appid=" + appid + buildDeviceParams();
		
		try {
			// The value is created first, so it carries appid and udid even when the request
			// fails.
			r.value = new PaymentsResult();
			r.value.appId = appid;
			r.value.udid = udid;
			
			final HttpResult<String> res = HttpUtil.getText(u);
			
			if (res.isSuccess()) {
				
				final JSONArray arr = new JSONArray(res.getBody());
				final JSONObject obj = arr.getJSONObject(0);
				
				r.value.ok = obj.getString("status").equalsIgnoreCase("ok");
				
				if (r.value.ok) {
					// If parseProducts throws, success becomes false while ok may already be true
					// and payments stays null.
					r.value.payments = parseProducts(obj.getJSONArray("payments"));
				}
				else {
					// A missing error field falls back to the literal error.
					r.value.error = obj.optString("error", "error");
				}
				
				r.success = true;
			}
			else {
				r.success = false;
			}
		}
		catch (Throwable t) {
			r.success = false;
		}
		
		return r;
	}
	
	/**
	 * Sends a GET with only udid and appid, without device parameters. success marks a received,
	 * parsed reply, and value.ok holds the server status.
	 */
	public static ApiResult<RegistrationResult> requestRegistration(String url, String appid, String udid) {
		final ApiResult<RegistrationResult> r = new ApiResult<RegistrationResult>();
		final String u = url + "?udid=" + udid + "&appid=" + appid ;
		
		try {
			r.value = new RegistrationResult();
			r.value.appId = appid;
			r.value.udid = udid;
			
			final HttpResult<String> res = HttpUtil.getText(u);
			
			if (res.isSuccess()) {
				
				final JSONArray arr = new JSONArray(res.getBody());
				final JSONObject obj = arr.getJSONObject(0);
				
				r.value.ok = obj.getString("status").equalsIgnoreCase("ok");
				
				if (!r.value.ok) {
					r.value.error = obj.optString("error", "error");
				}
				
				r.success = true;
			}
			else {
				r.success = false;
			}
		}
		catch (Throwable t) {
			r.success = false;
		}
		
		return r;
	}
	
	/**
	 * Same flow as requestRegistration, filling an ActivationResult instead.
	 */
	public static ApiResult<ActivationResult> requestActivation(String url, String appid, String udid) {
		final ApiResult<ActivationResult> r = new ApiResult<ActivationResult>();
		final String u = url + "?udid=" + udid + "&appid=" + appid ;
		
		try {
			r.value = new ActivationResult();
			r.value.appId = appid;
			r.value.udid = udid;
			
			final HttpResult<String> res = HttpUtil.getText(u);
			
			if (res.isSuccess()) {
				
				final JSONArray arr = new JSONArray(res.getBody());
				final JSONObject obj = arr.getJSONObject(0);
				
				r.value.ok = obj.getString("status").equalsIgnoreCase("ok");
				
				if (!r.value.ok) {
					r.value.error = obj.optString("error", "error");
				}
				
				r.success = true;
			}
			else {
				r.success = false;
			}
		}
		catch (Throwable t) {
			r.success = false;
		}
		
		return r;
	}
	
	/**
	 * Same flow as requestRegistration, filling a DeactivationResult instead.
	 */
	public static ApiResult<DeactivationResult> requestDeactivation(String url, String appid, String udid) {
		final ApiResult<DeactivationResult> r = new ApiResult<DeactivationResult>();
		final String u = url + "?udid=" + udid + "&appid=" + appid ;
		
		try {
			r.value = new DeactivationResult();
			r.value.appId = appid;
			r.value.udid = udid;
			
			final HttpResult<String> res = HttpUtil.getText(u);
			
			if (res.isSuccess()) {
				
				final JSONArray arr = new JSONArray(res.getBody());
				final JSONObject obj = arr.getJSONObject(0);
				
				r.value.ok = obj.getString("status").equalsIgnoreCase("ok");
				
				if (!r.value.ok) {
					r.value.error = obj.optString("error", "error");
				}
				
				r.success = true;
			}
			else {
				r.success = false;
			}
		}
		catch (Throwable t) {
			r.success = false;
		}
		
		return r;
	}

	
	/* ---------------- static helpers ------------- */
	
	private static ApiResult<Vector<ProductEntry>> fetchDocuments(String url, boolean period ) {
		final ApiResult<Vector<ProductEntry>> result = new ApiResult<Vector<ProductEntry>>();
		result.value = new Vector<ProductEntry>();
		
		final String deviceKey = AppSession.getInstance().getDeviceKey();
		
		// Every placeholder becomes the device key, then appid is added when an account is stored.
		url=url.replace("%@", deviceKey)+getAppIdParam();
		String str;
		
		try {
			
			HttpResult<String> resp = HttpUtil.postText(url);
			if (!resp.isSuccess()) {
				result.success = false;
				return result;
			}
			
			str = resp.getBody();
			
		} catch (Exception e) {
			result.success = false;
			return result;
		}
		
		
		try {
			JSONArray arr = new JSONArray(str);
			JSONObject o0 = arr.getJSONObject(0);
			
			// Only an ok status replaces the list. Other statuses and parse errors, including
			// those thrown by parseProducts, return success true with an empty list.
			if ( o0.getString("status").equalsIgnoreCase("ok") ) {
				JSONArray payments = o0.getJSONArray("payments");
				result.value = parseProducts(payments);
			}
			
			
		} catch (Exception e) {
		}
		
		
		return result;
	}


	/**
	 * Returns an empty string when no account is stored, so callers can append the result
	 * unconditionally.
	 */
	private static String getAppIdParam() {
		String s = AppSession.getInstance().getStoredAccount();
		if (s == null) return "";
		return "&appid=" + s;
	}
	
	/**
	 * parsePrintAboKey reverses this only when appId and subsId contain no dots. Example: A, S and
	 * 5 give PrintAbo.A.S.5.
	 */
	public static String buildPrintAboKey(String appId, String subsId, int libraryPlaceId) {
		
		//E.g.: PrintAbo.<appId>.<subsId>.<libraryPlaceId>
		
		return "PrintAbo." + appId + "." + subsId + "." + libraryPlaceId;
	}
	
	/**
	 * Strips the prefix, splits on dots, and accepts only two or three parts. A null value, a
	 * missing prefix or any other part count yields null. Example: PrintAbo.A.S.5 gives [A, S, 5].
	 */
	public static String[] parsePrintAboKey(String appId) {
		
		if ( appId!=null && appId.startsWith("PrintAbo.") ) {
			
			appId = appId.substring("PrintAbo.".length());
			final String[] arr = appId.split("\\.");
			return (arr.length==2 || arr.length==3) ? arr : null;
			
		}
		
		return null;
		
	}
	
	/**
	 * Builds one ProductEntry per payments element. Any missing required key throws JSONException
	 * to the caller, so no partial list is returned.
	 */
	private static Vector<ProductEntry> parseProducts(JSONArray payments) throws JSONException {
    	
    	final Vector<ProductEntry> products = new Vector<ProductEntry>();
    	
    	for ( int i=0; i<payments.length(); i++ ) {
    		
    		final JSONObject p_i = payments.getJSONObject(i);
    		final JSONObject prod = p_i.getJSONObject("product");
    		
    		final ProductEntry p = new ProductEntry();
    		p.subscriptionPeriod = prod.getInt("subscriptionPeriod");
    		p.productId = prod.getString("productId");
    		p.groupId = p_i.getInt("groupID");
    		
    		if (p_i.has("issueID")) {
    			// issueId keeps its default of -1 when the element has no issueID.
    			p.issueId = p_i.getInt("issueID");
    		}
    		
    		final JSONArray purchases = p_i.getJSONArray("purchases");
    		
    		p.purchases = new Vector<PurchaseEntry>();
        	for ( int j=0; j<purchases.length(); j++ ) {
        		
        		final JSONObject pu_j = purchases.getJSONObject(j);
        		
        		final PurchaseEntry e = new PurchaseEntry(pu_j.getString("date"), pu_j.getInt("days"));

        		// contains relies on PurchaseEntry.equals, so purchases with the same date string,
        		// days and parsed date are kept once.
        		if(!p.purchases.contains(e)) {
        			p.purchases.add(e);
        		}
        		
        	}
        	
    		products.add(p);
    	}
    	
    	return products;
    }
	
	/**
	 * Builds URL-encoded app version, application name, OS version, device, locale and country
	 * parameters. Any exception prints its stack trace and returns an empty string, so the request
	 * still goes out without these parameters.
	 */
	private static String buildDeviceParams() {
		
		try {
			
			final AppConfig config = AppConfig.instance;
			
			String appVersion = config.version;
			String appId = (config.getName());
			App.getInstance();
			App.isLegacyMode();
			String osVersion = ("Android-"+AppConfig.getAndroidVersion());
			// The OS string is capped at 16 characters: the 8-character prefix plus at most 8
			// characters of version.
			if(osVersion.length()>16) {
				osVersion = osVersion.substring(0, 16);
			}
			
			String dVers = ";"+AppConfig.getScreenBucket();
			
			// model, screen bucket and manufacturer are cropped to 32 characters in total
			int avail = 32-dVers.length();
			String m = Build.MODEL;
			// Example: a 5-character bucket gives a 6-character dVers and avail 26. A 10-character
			// model then becomes 16 characters, leaving avail 16. A manufacturer shorter than 16
			// characters is then prefixed in full, giving at most 32 characters.
			if(m.length()<avail) {
				
				m = m+dVers;				
				avail = 32-m.length();	
				final String mfr = Build.MANUFACTURER;
				
				if(avail>mfr.length()) {
					m = mfr+";"+m;
				}
				else if(avail>3) {
					avail--;
					m = mfr.substring(0, avail)+";"+m;
				}
			}
			else {
				// A model at least as long as avail is cut so that model plus bucket is exactly 32
				// characters, and no manufacturer is added.
				m = m.substring(0, avail)+dVers;
			}
			
			String devInfo = m;
			
			// Locale.toString gives forms like de_DE, which is sent as the language parameter.
			String loc = Locale.getDefault().toString();
			
			//&language=de&country=DE
			
			String s = "&app_version="+URLEncoder.encode(appVersion, "UTF-8")+"&application_id="+URLEncoder.encode(appId, "UTF-8")+"&os_version="+URLEncoder.encode(osVersion, "UTF-8")
				+"&device_version="+URLEncoder.encode(devInfo, "UTF-8")
				+"&language="+URLEncoder.encode(loc, "UTF-8")
				+"&country="+URLEncoder.encode(AppSession.getInstance().getCountryCode(), "UTF-8")
				;
			
			return s;
			
			
		} catch (Throwable e) {
			// Exception from URLEncoder could happen, but this should not be the case for UTF-8
			e.printStackTrace();
		}
		
		return "";
	}
	
}
