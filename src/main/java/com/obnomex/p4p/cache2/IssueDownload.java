/*
 * Records a download of one issue, identified by document id and pdf place id, with its product
 * ids and the time it completed. When the download scheduler reports completion, onComplete stamps
 * the current session time, saves the store and sends reports. write and the DataInput constructor
 * persist a record in the same field order, and buildSyncJson turns a list of records into the
 * sync payload. finish hides a record from isDownloaded without clearing its timestamp.
 */
package com.obnomex.p4p.cache2;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.obnomex.util.download.cache.CompletionListener;
import com.obnomex.util.download.cache.DownloadScheduler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IssueDownload implements CompletionListener{
	private int documentId;
	private int pdfPlaceId; //PDF PLACE ID 
	private String[] productIds;
	/**
	 * Text in DATE_FORMAT, or null until the download completes; stored as an empty string when
	 * null.
	 */
	private String downloadedAt;
	/**
	 * Not written by write, so a record read back always starts unfinished.
	 */
	private boolean finished = false;
	
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public IssueDownload(Issue i, String[] productIds){
		this.documentId = i.getId();
		this.pdfPlaceId = i.getGroupId();
		this.productIds = productIds;
	}
	
	public final boolean matchesIssue(Issue i){
		return this.documentId == i.getId()
				&& this.pdfPlaceId == i.getGroupId();
	}
	
	public IssueDownload(DataInput d) throws IOException {
		this.documentId = d.readInt();
		this.pdfPlaceId = d.readInt();
		this.downloadedAt = d.readUTF();
		// An empty string is how write stores null, so it is mapped back here.
		if(this.downloadedAt.length()==0) this.downloadedAt=null;
		
		int prodLen = d.readInt();
		this.productIds = new String[prodLen];
		for(int i=0;i<prodLen;i++){
			this.productIds[i] = d.readUTF();
		}
	}
	
	public final void write(DataOutput d) throws IOException {
		d.writeInt(this.documentId);
		d.writeInt(this.pdfPlaceId);
		d.writeUTF(this.downloadedAt==null?"":this.downloadedAt);
		
		int prodLen = this.productIds.length;
		d.writeInt(prodLen);
		for(int i=0;i<this.productIds.length;i++){
			d.writeUTF(this.productIds[i]);
		}
	}
	
	@Override
	public final void onComplete(DownloadScheduler ds){
		AppSession.getInstance();
		this.markDownloaded(AppSession.currentDate());
		App.getInstance().sendReports(true);
	}
	
	private void markDownloaded(Date date){
		// Only the timestamp is set under the lock; the store save runs after the lock is
		// released.
		synchronized(this){
			this.downloadedAt = DATE_FORMAT.format(date);
		}
		App.getInstance().getStore().save();
	}
	
	public final synchronized boolean isDownloaded(){
		// True only for a completed download that has not been finished.
		return !this.finished && downloadedAt != null && downloadedAt.length()>0;
	}
	
	public final int getDocumentId(){
		return documentId;
	}
	
	public final int getPdfPlaceId(){
		return pdfPlaceId;
	}
	
	public final boolean isFinished(){
		return finished;
	}
	
	public final void finish(){
		finished=true;
	}
	
	public final synchronized boolean isNeverDownloaded() {
		return downloadedAt==null;
	}
	
	@Override
	public final String toString() {
		return super.toString();
	}
	
	public static JSONObject buildSyncJson(String udid, int companyId, List<IssueDownload> downloads) {
		JSONObject r = new JSONObject();
		try{
			r.put("udid", udid);
			JSONArray ed = new JSONArray();
			
			for(IssueDownload download:downloads){
				JSONObject dlj = new JSONObject();
				dlj.put("pdf_place_id", download.pdfPlaceId);
				dlj.put("company_id", companyId);
				dlj.put("document_id", download.documentId);
				// A null timestamp leaves the downloaded key out, since org.json's put with a null
				// value removes the key.
				dlj.put("downloaded", download.downloadedAt);
				
				JSONArray prodJSON = new JSONArray();
				for(String product:download.productIds){
					prodJSON.put(product);
				}
				dlj.put("products_id", prodJSON);
				
				ed.put(dlj);
			}
			
			r.put("editions", ed);
		}catch(JSONException e){
			// the partly built object is returned
		}
		return r;
	}
}
