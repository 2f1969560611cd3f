/*
 * Locates one image inside the thumbs store's file by byte offset and length, and decodes it on
 * demand, returning null on any failure. write stores index, offset and limit as three ints in the
 * same order the stream constructor reads them, so the two round-trip.
 */
package com.obnomex.doc.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.IOException;

public final class PageImageRef {
	final ThumbsStore doc;
	
	protected int index,
		offset,
		limit;
	
	public PageImageRef(ThumbsStore doc, int hash, int offset, int limit) {
		this.doc = doc;
		this.index = -1;
		this.offset = offset;
		this.limit = limit;
	}
	
	public PageImageRef(ThumbsStore doc, DataInput in) throws IOException {
		this.doc = doc;
		this.index = in.readInt();
		this.offset = in.readInt();
		this.limit = in.readInt();
	}
	
	public final Bitmap decodeBitmap() {
		Bitmap bmp;
		FileInputStream in = null;
		try {
			in = new FileInputStream(doc.file);
			long toSkip = offset;
			// skip may skip fewer bytes than asked, so it repeats until offset bytes are passed.
			while (toSkip > 0)
				toSkip -= in.skip(toSkip);
			in.mark(limit);
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Throwable e) {
			bmp = null;
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		return bmp;
	}
	
	public final void write(DataOutput out) throws IOException {
		out.writeInt(index);
		out.writeInt(offset);
		out.writeInt(limit);
	}

}
