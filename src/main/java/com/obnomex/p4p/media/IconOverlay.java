/*
 * Describes one overlay icon parsed from a JSON definition and draws it on a canvas at one of five
 * anchor points within a rectangle. The constructor reads the media type, resolution and position,
 * and resolves the icon file name against a directory. The bitmap is decoded lazily on the first
 * draw and then kept.
 */
package com.obnomex.p4p.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class IconOverlay {
	private Bitmap bitmap;
	private File iconFile;
	private IconPosition position;
	private IconResolution resolution;
	private String mediaType;
	
	public IconOverlay(final JSONObject iconDef, final File iconDir) throws JSONException {
		String pos;
		
		mediaType = iconDef.getString("media_type");
		
		// Only a case-insensitive Retina selects the retina resolution; any other or absent value
		// means standard.
		final String res = iconDef.has("resolution") ? iconDef.getString("resolution") : "Standard";
		if("Retina".equalsIgnoreCase(res))
			resolution = IconResolution.RETINA;
		else
			resolution = IconResolution.STANDARD;
		
		pos = iconDef.has("position") ? iconDef.getString("position") : "center";
		// Position names match exactly and case-sensitively, and center is the default when the
		// key is absent; an unknown name leaves the position null, so every draw fails.
		if(pos.equals("center"))
			position = IconPosition.CENTER;
		else if(pos.equals("top-left"))
			position = IconPosition.TOP_LEFT;
		else if(pos.equals("top-right"))
			position = IconPosition.TOP_RIGHT;
		else if(pos.equals("bottom-left"))
			position = IconPosition.BOTTOM_LEFT;
		else if(pos.equals("bottom-right"))
			position = IconPosition.BOTTOM_RIGHT;
		
		// Without an icon key the file stays null and draw never decodes anything.
		pos = iconDef.has("icon") ? iconDef.getString("icon") : null;
		iconFile = pos == null ? null : new File(iconDir, pos);
	}
	
	public final IconResolution getResolution() {
		return resolution;
	}
	
	public final boolean draw(final Canvas canvas, final RectF bounds) {
		boolean success = false;
		
		// Decoding happens once; if it fails, the bitmap stays null and the next draw tries again.
		if(bitmap == null && iconFile != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Retina icons are tagged with twice the source density of standard ones.
			options.inDensity = resolution == IconResolution.STANDARD ? 132 : 264;
			bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options);
		}
		
		if(bitmap != null && position != null) {
			final int iconWidth = bitmap.getWidth();
			final int iconHeight = bitmap.getHeight();
			
			switch(position) {
				case CENTER:
					// Uses integer halves of the icon size: bounds left 0, width 100 and icon
					// width 40 give x = 0 + 50 - 20 = 30.
					canvas.drawBitmap(bitmap, bounds.left + bounds.width() / 2 - iconWidth / 2, bounds.top + bounds.height() / 2 - iconHeight / 2, null);
					break;
					
				case TOP_LEFT:
					canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
					break;
					
				case TOP_RIGHT:
					canvas.drawBitmap(bitmap, bounds.left + bounds.width() - iconWidth, bounds.top, null);
					break;
					
				case BOTTOM_LEFT:
					canvas.drawBitmap(bitmap, bounds.left, bounds.top + bounds.height() - iconHeight, null);
					break;
					
				case BOTTOM_RIGHT:
					canvas.drawBitmap(bitmap, bounds.left + bounds.width() - iconWidth, bounds.top + bounds.height() - iconHeight, null);
					break;
			}
			
			// False means nothing was drawn: there is no icon file, it could not be decoded, or the position is unset.
			success = true;
		}
		
		return success;
	}
	
	public final String getMediaType() {
		return mediaType;
	}
}
