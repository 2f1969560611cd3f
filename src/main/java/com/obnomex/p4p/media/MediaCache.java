/*
 * Process-wide holder for media resources. init creates the single instance and derives an icons
 * directory beside the base directory; getInstance returns null until init runs. Icon definitions
 * from icons.json load lazily on the first lookup into two maps keyed by media type, one per
 * resolution. A separate static helper parses a directory's media.json into a media list.
 */
package com.obnomex.p4p.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;

public final class MediaCache {
	private static MediaCache instance = null;
	
	public static MediaCache getInstance() {
		return instance;
	}
	
	public static void init(final File baseDir) {
		instance = new MediaCache();
		instance.baseDir = baseDir;
		instance.iconDir = new File(baseDir.getParentFile(), "icons");
	}
	
	public static MediaList loadMediaBundle(final File mediaDir) {
		MediaList mediaList = null;
		try {
			final File mediaJson = new File(mediaDir, "media.json");
			String mediaStr = FileUtils.readFile(mediaJson);
			// A missing or unreadable media.json parses as an empty object instead of failing.
			if(mediaStr == null)
				mediaStr = "{}";
			
			mediaList = MediaList.parse(mediaStr, mediaDir);
		} catch(final Throwable e) {
			// Any failure reading or parsing the bundle yields null.
			mediaList = null;
		}
		
		return mediaList;
	}
	
	private File baseDir;
	private File iconDir;
	private HashMap<String, IconOverlay> standardIcons = null;
	private HashMap<String, IconOverlay> retinaIcons = null;
	private Bitmap placeholder;
	
	public final Bitmap loadPlaceholder(final int resId) {
		// Decoded once; later calls return the same bitmap whatever resId they pass.
		if(placeholder == null)
			placeholder = BitmapFactory.decodeResource(App.getInstance().getResources(), resId);
		return placeholder;
	}
	
	public final IconOverlay getIcon(final String mediaType, final boolean isRetina) {
		IconOverlay icon = null;
		
		try {
			// Loads icons.json only once; if loading throws midway, the partly filled maps are
			// kept and never reloaded, and this call returns null.
			if(standardIcons == null || retinaIcons == null) {
				standardIcons = new HashMap<String, IconOverlay>();
				retinaIcons = new HashMap<String, IconOverlay>();
				
				final File iconsJson = new File(iconDir, "icons.json");
				String iconsStr = FileUtils.readFile(iconsJson);
				
				final JSONArray iconsAry = new JSONArray(iconsStr);
				for(int i = 0; i < iconsAry.length(); i++) {
					final IconOverlay iconDef = new IconOverlay(iconsAry.getJSONObject(i), iconDir);
					// A later definition with the same media type and resolution replaces an
					// earlier one.
					if(iconDef.getResolution() == IconResolution.RETINA)
						retinaIcons.put(iconDef.getMediaType(), iconDef);
					else
						standardIcons.put(iconDef.getMediaType(), iconDef);
				}
			}
			
			icon = isRetina ? retinaIcons.get(mediaType) : standardIcons.get(mediaType);
		} catch(final Throwable e) {}
		
		return icon;
	}
	
	public final File getIconDir() {
		return iconDir;
	}
}
