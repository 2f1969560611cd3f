/*
 * Holds one message entry read from JSON: a URL, a modification date and a minimum version, each
 * of which may come out null.
 */
package com.obnomex.p4p.cache2;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

final class MessageEntry {
	public String messageUrl;
	public Date modified;
	public String minVersion;

	private MessageEntry() {
	}

	static public MessageEntry fromJson(JSONObject pObj) {
		MessageEntry t=null;
		if(pObj!=null) {
			t=new MessageEntry();
			t.messageUrl = pObj.optString("messageUrl", null);
			try {
				// A missing or malformed date becomes null, since "" fails to parse.
				t.modified = MessageManager.dateFormat.parse(pObj.optString("messageModified", ""));
			} catch (ParseException e) {
				t.modified = null;
			}
			t.minVersion = pObj.optString("minVersion", null);
		}
		return t;
	}
}
