/*
 * Base for a media element placed on a page and read from JSON: a required media type, size,
 * position and page, plus an optional source. Coordinates are in a 768 by 1024 reference space,
 * and scaleBounds maps them to a real page size. The returned rectangles are fields reused by
 * every call, so callers must copy them to keep a value.
 */
package com.obnomex.p4p.media;

import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaItem {
	final MediaList owner;
	
	protected String mediaType;
	protected RectF pageRect = new RectF();
	protected RectF offsetRect = new RectF();
	protected JSONObject json;
	
	protected int width, height, x, y, page;
	protected int order = 0;
	protected int index;
	
	protected String source;
	protected String[] sources;
	
	public MediaItem(MediaList owner, JSONObject json, int order, int index) throws JSONException {
		this.owner = owner;
		this.json = json;
		
		mediaType = json.getString("media_type");
		
		width = json.getInt("width");
		height = json.getInt("height");
		x = json.getInt("x");
		y = json.getInt("y");
		page = json.getInt("page");
		this.order = order;
		this.index = index;
		if(json.has("media_source")) {
			try {
				// When media_source is not an array, this throws and the exception is swallowed,
				// leaving sources null.
				final JSONArray jsonAry = json.getJSONArray("media_source");
				sources = new String[jsonAry.length()];
				for(int i = 0; i < jsonAry.length(); i++)
					sources[i] = jsonAry.getString(i);
			} catch(final Throwable e) {}
			source = json.getString("media_source");
		}
	}
	
	public final RectF scaleBounds(final float w, final float h) {
		final float PAGE_SIZE_X = w;
		final float PAGE_SIZE_Y = h;
		final float SCALE_FIT_X = 768f;
		final float SCALE_FIT_Y = 1024f;
		// The factor is the larger of w/768 and h/1024: for a 1536 by 2048 page it is 2, so x 100
		// and width 50 map to left 200 and right 300.
		final float factor = 1f / Math.min(SCALE_FIT_X / PAGE_SIZE_X, SCALE_FIT_Y / PAGE_SIZE_Y);
		
		pageRect.set(x * factor, y * factor, x * factor + width * factor, y * factor + height * factor);
		
		return pageRect;
	}
	
	public final RectF offsetBounds(final RectF pageRect, final Rect offset) {
		offsetRect.set(pageRect);
		// Shifts into the offset's coordinate space: left 200 minus offset left 50 gives 150.
		offsetRect.offset(-offset.left, -offset.top);
		return this.offsetRect;
	}
	
	public final String getMediaType() {
		return mediaType;
	}
	
	public final RectF getPageRect() {
		return pageRect;
	}
	
	public final int getPage() {
		return page;
	}
	
	public final int getOrder() {
		return order;
	}
	
	public final int getIndex() {
		return index;
	}
}
