/*
 * Holds one catalog issue: its ids, release and update dates, file names, sizes, products and
 * free-form properties. fromJson builds an issue from a server JSON object, registers it in a
 * Catalog and picks its main product. readIssue rebuilds one from the compact layout that
 * writeSummary writes, while writeTo writes a fuller layout that also carries products and
 * properties. The URL helpers fill AppConfig format strings with the group id, issue id and zip
 * name, and getAkamaiPdfUrl uses the session's main config instead. Shared static formatters and
 * one static Calendar split release dates into the year and month the DatedItem timeline reads.
 */
package com.obnomex.p4p.cache2;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.obnomex.util.timeline.DatedItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Issue implements CacheEntry, DatedItem {
	protected int issueId;
	/**
	 * Set to -1 when the JSON has no usable parentId; getRootId treats any negative value as no
	 * parent.
	 */
	protected int parentId;
	protected int groupId;
	protected int pdfSize;
	
	protected Date releaseDate;
	protected Date pdfUpdate;
	/**
	 * Derived from releaseDate through the shared calendar; month is zero-based as in Calendar, so
	 * January gives 0.
	 */
	protected int year;
	protected int month;

	protected long mediaSize;
	protected Date mediaJsonUpdate;
	protected Date mediaUpdate;
	
	protected String fileType;
	protected String releaseDateText;
	protected String compression;
	protected String name;
	protected String zipName;
	/**
	 * Only 1 makes isPageByPage true; fromJson stores 0 when reading the key fails.
	 */
	protected int pageByPage;
	protected int pages;
	
	protected boolean hasMedia;
	
	/**
	 * Set by fromJson; issues rebuilt by readIssue start with null here, and getPublication looks
	 * the group up on first use.
	 */
	protected Group publication;
	
	protected List<Product> products = new ArrayList<Product>(1);
	/**
	 * The first available product from the JSON products array, or null; findDefaultProduct
	 * returns it directly when set.
	 */
	protected Product mainProduct = null;
	protected HashMap<String, String> properties = new HashMap<String, String>(1);
	
	private static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yy");
	
	/**
	 * Shared scratch calendar for splitting a release date into year and month; readIssue holds
	 * its lock while using it.
	 */
	private static Calendar calendar = Calendar.getInstance();
	
	/**
	 * Formats releaseDate with the configured file name pattern so findDefaultProduct can compare
	 * the result with product ids.
	 */
	private static final SimpleDateFormat datePatternFormat = new SimpleDateFormat(AppConfig.fileNamePattern);
	/**
	 * Turns the same pattern into a regex by putting one [0-9] in place of each y, M and d letter,
	 * so it matches any id shaped like a date in that pattern.
	 */
	private static final String datePatternRegex = AppConfig.fileNamePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");
	
	/**
	 * Only 1 enables getAkamaiPdfUrl, and through it getPreviewUrl; fromJson defaults it to 0.
	 */
	protected int akamai = 0;
	
	public Issue(){
		
	}
	
	/**
	 * Reads fields in the order writeSummary writes them and skips the leading version int without
	 * checking it; fields outside that layout, such as releaseDateText, pages and properties, keep
	 * their defaults.
	 */
	public static Issue readIssue(DataInput r) throws IOException{
		// read issue
		Issue i = new Issue();
		r.readInt(); // version
		i.issueId = r.readInt();
		i.groupId = r.readInt();
		i.parentId = r.readInt();
		i.pdfSize = r.readInt();
		i.releaseDate = new Date(r.readLong());
		i.pdfUpdate = new Date(r.readLong());
		// year and month are not stored in this layout, so they are recomputed from releaseDate
		// under the calendar lock.
		synchronized(calendar){
			calendar.setTime(i.releaseDate);
			i.year = calendar.get(Calendar.YEAR);
			i.month = calendar.get(Calendar.MONTH);
		}
		i.mediaSize = r.readLong();
		i.fileType = r.readUTF();
		i.compression = r.readUTF();
		i.zipName = r.readUTF();
		i.mediaJsonUpdate = new Date(r.readLong());
		i.mediaUpdate = new Date(r.readLong());
		i.hasMedia = r.readBoolean();
		i.name = r.readUTF();
		return i;
	}
	
	/**
	 * Keys id, groupId, filetype, media_size, compression, hasMedia, pdf_size and issue_zip are
	 * read with getters that throw JSONException when missing, which aborts the build before the
	 * issue reaches the catalog; every other key falls back to a default.
	 */
	public static Issue fromJson(JSONObject o, Group g, Catalog c) throws JSONException{
		Issue issue = new Issue();
		issue.publication = g;
		issue.issueId = o.getInt("id");
		issue.groupId = o.getInt("groupId");
		issue.fileType = o.getString("filetype");
		issue.mediaSize = o.getInt("media_size");
		
		try{
			// Each timestamp is parsed as yyyy-MM-dd HH:mm:ss; a missing key or a bad value gives
			// the epoch, Date(0), so getRevisionKey and writeTo get a non-null date.
			issue.pdfUpdate = DATE_TIME_FORMAT.parse(o.getString("pdf_update"));
		}catch(Exception e){
			issue.pdfUpdate = new Date(0);
		}
		
		try{
			issue.mediaJsonUpdate = DATE_TIME_FORMAT.parse(o.getString("media_json_update"));
		}catch(Exception e){
			issue.mediaJsonUpdate = new Date(0);
		}
		
		try{
			issue.parentId = o.getInt("parentId");
		}catch(Exception e){
			issue.parentId = -1;
		}
		
		try{
			// release_date_full is parsed as dd/MM/yy; if it is missing or unparsable, the date is
			// taken from the parent issue in the group's parent, and if that lookup throws for any
			// reason, the epoch is used and its text is formatted back as dd/MM/yy.
			issue.releaseDateText = o.getString("release_date_full");
			issue.releaseDate = shortDateFormat.parse(issue.releaseDateText);
		}catch(Exception e){
			// fall back to the parent issue's release date
			try {
				Issue parentIssue = g.getParent().findDocumentById(issue.parentId);
				
				issue.releaseDateText = parentIssue.releaseDateText;
				issue.releaseDate = parentIssue.releaseDate;
			} catch (Exception e1) {
				issue.releaseDate = new Date(0);
				issue.releaseDateText = shortDateFormat.format(issue.releaseDate);
			}
		}
		
		// Calendar months are zero-based, so a March release stores 2.
		calendar.setTime(issue.releaseDate);
		issue.year = calendar.get(Calendar.YEAR);
		issue.month = calendar.get(Calendar.MONTH);
		
		issue.compression = o.getString("compression");
		issue.hasMedia = o.getBoolean("hasMedia");
		
		try{
			issue.mediaUpdate = DATE_TIME_FORMAT.parse(o.getString("media_update"));
		}catch(Exception e){
			issue.mediaUpdate = new Date(0);
		}
		issue.pdfSize = o.getInt("pdf_size");
		issue.zipName = o.getString("issue_zip");
		if (o.has("name")) {
			issue.name = o.getString("name");
		}
		
		// An empty or missing name falls back to the group's name.
		if (issue.name == null || issue.name.length() == 0) {
			issue.name = g.getName();
		}
		
		issue.pages = o.optInt("pages", 0);
		try {
			issue.pageByPage = o.getInt("pageByPage");
		} catch (Exception e) {
			issue.pageByPage = 0;
		}
		
		issue.akamai = o.optInt("akamai", 0);
		
		JSONArray products = o.optJSONArray("products");
		if (products != null) {
			// Every product is kept, but only the first one whose isAvailable is true becomes
			// mainProduct.
			for (int i = 0; i < products.length(); i++) {
				Product p = Product.fromJsonWithIssue(products.getJSONObject(i), issue);
				issue.products.add(p);
				if (issue.mainProduct == null && p.isAvailable()) {
					issue.mainProduct = p;
				}
			}
		}
		
		JSONObject props = o.optJSONObject("properties");
		if (props != null) {
			Iterator<?> keys = props.keys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				// Copies each key of the properties object together with its value read as a
				// string.
				issue.properties.put(key, props.getString(key));
			}
		}

		// The issue is added only after all its fields are set, so a JSONException above means
		// this issue never enters the catalog.
		c.addDocument(issue);
		return issue;
	}
	
	public final int getId(){
		return issueId;
	}
	
	public final String getIdString(){
		return Integer.toString(issueId);
	}
	
	public final String getDownloadUrl(boolean secure){
		// issueId fills two slots of the cover URL format; secure gives the large cover.
		return secure ? String.format(AppConfig.instance.coverLargeUrl, groupId, issueId, issueId) : String.format(AppConfig.instance.coverUrl, groupId, issueId, issueId);
	}
	
	/**
	 * Copies every field; products and properties get new collections, so adding to one issue's
	 * list or map leaves the other's alone, while the Product objects, mainProduct and publication
	 * are shared.
	 */
	protected final void copyFrom(Issue other) {
		issueId = other.issueId;
		groupId = other.groupId;
		mediaSize = other.mediaSize;
		pdfSize = other.pdfSize;
		parentId = other.parentId;
		publication = other.publication;
		fileType = other.fileType;
		releaseDateText = other.releaseDateText;
		compression = other.compression;
		zipName = other.zipName;
		pdfUpdate = other.pdfUpdate;
		mediaJsonUpdate = other.mediaJsonUpdate;
		mediaUpdate = other.mediaUpdate;
		releaseDate = other.releaseDate;
		year = other.year;
		month = other.month;
		hasMedia = other.hasMedia;
		name = other.name;
		pageByPage = other.pageByPage;
		pages = other.pages;
		mainProduct = other.mainProduct;
		products = new ArrayList<Product>(other.products);
		properties = new HashMap<String, String>(other.properties);
		akamai = other.akamai;
	}
	
	/**
	 * Sums the three update timestamps in milliseconds, so a change in only one of them changes
	 * the key; for example 1000, 2000 and 3000 give "6000".
	 */
	public final String getRevisionKey(){
		return Long.toString(pdfUpdate.getTime() +mediaJsonUpdate.getTime() +mediaUpdate.getTime());
	}

	
	@Override
	public final void writeTo(DataOutput w) throws IOException{
		// write issue
		w.writeInt(2); // version
		w.writeInt(issueId);
		w.writeInt(groupId);
		w.writeInt(pdfSize);
		w.writeInt(parentId);
		w.writeLong(mediaSize);
		w.writeInt(products.size());
		for(Product p: products){
			p.writeTo(w);
		}

		w.writeUTF(fileType);
		w.writeUTF(releaseDateText);
		w.writeUTF(compression);
		w.writeUTF(zipName);
		w.writeUTF(name);

		w.writeLong(pdfUpdate.getTime());
		w.writeLong(mediaJsonUpdate.getTime());
		w.writeLong(mediaUpdate.getTime());
		w.writeLong(releaseDate.getTime());
		w.writeInt(year);
		w.writeInt(month);
		w.writeInt(pages);
		w.writeInt(pageByPage);
		
		w.writeBoolean(hasMedia);
		
		w.writeInt(akamai);
		
		w.writeInt(properties.size());
		for (Map.Entry<String, String> e : properties.entrySet()) {
			w.writeUTF(e.getKey());
			w.writeUTF(e.getValue());
		}
	}
	
	public final String getZipPath(){
		return String.format(AppConfig.instance.filesUrl, groupId, issueId, zipName);
	}
	
	public final String getPartsPattern() {
		// Drops the last four characters of zipName, for example .zip, and appends .%s.zip, so
		// issue.zip gives a path ending in issue.%s.zip whose %s survives for a second format
		// call; a zipName shorter than four characters makes substring throw.
		return String.format(AppConfig.instance.filesUrl, groupId, issueId, zipName.substring(0, zipName.length() - 4) + ".%s.zip");
	}
	
	public final String getPartZipName(int maxParts) {
		// Fills the pattern with part 1, giving a name ending in .1.zip, the form isSplitZip
		// recognises.
		return String.format(getPartsPattern(), Integer.toString(1));
	}
	
	public final String getPreviewUrl() {
		String pdf = getAkamaiPdfUrl();
		// With no Akamai PDF URL there is no preview URL either.
		if (pdf == null) {
			return null;
		}
		return pdf + ".preview.zip";
	}
	
	public final String getPreviewName(){
		// Built from the issue id, unlike getPreviewZipPath, which appends .preview.zip to the zip
		// name, e.g. issue.zip.preview.zip.
		return Integer.toString(issueId)+".preview.zip";
	}
	
	public final String getPreviewZipPath(){
		return String.format(AppConfig.instance.filesUrl, groupId, issueId, zipName+".preview.zip");
	}
	
	/**
	 * Compact layout that readIssue reads back field for field; products, properties, page fields
	 * and the release date text are not written.
	 */
	public final void writeSummary(DataOutput w) throws IOException{
		w.writeInt(2); // version
		w.writeInt(issueId);
		w.writeInt(groupId);
		w.writeInt(parentId);
		
		w.writeInt(pdfSize);
		w.writeLong(releaseDate.getTime());
		w.writeLong(pdfUpdate.getTime());
		w.writeLong(mediaSize);
		
		w.writeUTF(fileType);
		w.writeUTF(compression);
		w.writeUTF(zipName);
		w.writeLong(mediaJsonUpdate.getTime());
		w.writeLong(mediaUpdate.getTime());
		
		w.writeBoolean(hasMedia);
		w.writeUTF(name);
	}
	
	public static boolean isSplitZip(String zipName) {
		// Null-safe; matches names such as issue.1.zip that getPartZipName produces.
		return zipName != null && zipName.endsWith(".1.zip");
	}
	
	public final String getVersion() {
		// The PDF update time in milliseconds as text, or an empty string when pdfUpdate is null.
		return pdfUpdate != null ? Long.toString(pdfUpdate.getTime()) : "";
	}
	
	@Override
	public String toString(){
		return super.toString();
	}

	@Override
	public final int getRank() {
		// Orders by parent first: issueId 42 with parentId -1 gives -1042, and with parentId 5
		// gives 4958, so for ids under 1000 the parent id dominates and a higher issue id lowers
		// the rank within one parent.
		return -issueId+parentId*1000;
	}
	
	/**
	 * Group ID
	 */
	public final int getGroupId(){
		return groupId;
	}
	
	/**
	 * Returns the group/pdfplace this issue belongs to
	 */
	public final Group getPublication(){
		// Resolved lazily from the session's places and cached in the field, which matters for
		// issues rebuilt by readIssue.
		if(publication==null){
			publication = App.getInstance().getSession().getPlacesJson().findGroup(groupId);
		}
		return publication;
	}

	public final int getPdfSize() {
		return pdfSize;
	}
	
	public final int getParentId(){
		return parentId;
	}
	
	// the parent's id, or this issue's own id if it has no parent
	public final int getRootId(){
		return this.parentId<0?this.issueId:this.parentId;
	}
	
	public final Date getPdfUpdate(){
		return pdfUpdate;
	}
	
	@Override
	public final int getYear() {
		return year;
	}
	
	@Override
	public final int getMonth() {
		return month;
	}
	
	@Override
	public final long getTime() {
		return releaseDate.getTime();
	}
	
	public final Date getReleaseDate(){
		return releaseDate;
	}
	
	public final boolean hasMedia() {
		return hasMedia;
	}
	
	public final boolean isPageByPage() {
		// Only the stored value 1 counts as page-by-page.
		return pageByPage == 1;
	}
	
	public final String getAkamaiPdfUrl() {
		if (akamai == 1) {
			// Fully qualified because the simple name AppConfig here means the imported
			// com.obnomex.p4p.AppConfig; this config comes from the session's main JSON.
			com.obnomex.p4p.cache2.AppConfig appConfig = App.getInstance().getSession().getMainJson();
			if (appConfig != null) {
				// The base comes from getAkamaiUrl, and the path carries the company id, group id,
				// issue id and zip name; if the main JSON is not loaded, the method falls through
				// to null.
				return appConfig.getAkamaiUrl() + String.format("published/company/%d/pdfplace/%d/files/%d/%s", appConfig.getCompanyId(), groupId, issueId, zipName);
			}
		}
		return null;
	}

	// prefers an available single-purchase product whose id matches the release date,
	// else the first one whose id is not date-shaped
	public final Product findDefaultProduct() {
		// A mainProduct chosen in fromJson wins outright; otherwise the group's products are
		// scanned on every call with nothing cached, and the result is null when none qualifies.
		if (mainProduct == null) {
			// Resolves the group through getPublication.
			List<Product> products = getPublication().getProducts();
			Product returningProduct = null;
			String dateProductId = datePatternFormat.format(releaseDate);
			for (Product p : products) {
				if (p.isAvailable() && p.getType() == SubscriptionType.SINGLE_PURCHASE) {
					// matches needs the whole product id to fit the formatted date, read as a
					// regex, and that exact hit ends the scan.
					if (p.getProductId().matches(dateProductId)) {
						returningProduct = p;
						break;
					} else if (returningProduct == null && !p.getProductId().matches(datePatternRegex)) {
						returningProduct = p;
					}
				}
			}
			return returningProduct;
		}
		return mainProduct;
	}
	
	public final Product getMainProduct() {
		return mainProduct;
	}

	/**
	 * Newest release first, ascending issue id, and publication name order, respectively.
	 */
	public static Comparator<Issue> DATE_DESC_ORDER = new IssueDateDescComparator();
	public static Comparator<Issue> ID_ORDER = new IssueIdComparator();
	public static Comparator<Issue> PRODUCT_ORDER = new IssueProductComparator();
}
