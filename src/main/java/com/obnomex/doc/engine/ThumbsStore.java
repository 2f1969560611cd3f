/*
 * Persists PNG page thumbnails in one file beside the document: an int slot count, one fixed-size
 * record per slot, then the image bytes. open loads that header or creates an empty one.
 * storeThumb fills the first free slot and rewrites the header, while hasThumb and findThumb look
 * pages up and stop at the first free slot. The slot methods are synchronized, and findFreeSlot is
 * called from the render thread.
 */
package com.obnomex.doc.engine;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public final class ThumbsStore
{
	/**
	 * One PageImageRef per page: index is the page it holds, or negative when free; offset and
	 * limit locate its PNG bytes in the file.
	 */
	protected PageImageRef[] slots;
	protected File file;
	protected int headerSize;
	protected AnimationParams params;

	public ThumbsStore(final String path)
	{
		File _tmpFile = new File(path);
		String name = _tmpFile.getName();

		final int dot = name.lastIndexOf('.');

		// "doc.pdf" becomes "doc.thumbs" in the same folder. A name with no dot or only a leading
		// dot gets ".thumbs" appended.
		if (dot > 0)
			name = name.substring(0, dot) + ".thumbs";
		else
			name = name + ".thumbs";

		file = new File(_tmpFile.getParent(), name);
	}

	public final synchronized int findFreeSlot()
	{
		// Returns the smallest page number with no thumb yet, or -1 when all have one; for three
		// pages with thumbs for 0 and 2 it returns 1.
		int result = -1;

		for (int i = 0; i < slots.length; i++)
			if (!hasThumb(i))
			{
				result = i;
				break;
			}

		return result;
	}

	public final synchronized boolean hasThumb(int index)
	{
		boolean result = false;

		// slots is null before open or after a failed open, which reads as no thumb.
		if (slots != null)
		{
			try
			{
				for (int i = 0; i < slots.length; i++)
				{
					if (slots[i].index < 0)
						break;
					else if (slots[i].index == index)
					{
						result = true;
						break;
					}
				}
			}
			catch (Throwable t)
			{
				// ignore
			}
		}

		return result;
	}

	public final synchronized boolean storeThumb(final int index, final Bitmap bitmap, final Rect rect)
	{
		boolean result = true;

		PageImageRef iref = null;

		int i = 0;

		for (; i < slots.length; i++) {
			PageImageRef r = slots[i];

			// A page already stored counts as success and is not written again.
			if (r.index == index)
				return result;

			if (r.index < 0) {
				iref = r;
				break;
			}

		}

		// No free slot was found, so every slot holds another page.
		if (iref == null)
			result = false;
		else {
			try {
			    final Bitmap _bitmap;
				if (rect != null)
				{
					_bitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
				}
				else
				{
					_bitmap = bitmap;
				}

				ByteArrayOutputStream bao = new ByteArrayOutputStream();

				// PNG is lossless, so the quality argument is ignored.
				_bitmap.compress(Bitmap.CompressFormat.PNG, 0, bao);

				final byte[] data = bao.toByteArray();

				bao.close();

				iref.limit = data.length;
				iref.index = index;

				// Later slots start right after this image. With three pages the header is 40
				// bytes, so a 1000-byte first thumb moves slots 1 and 2 to offset 1040.
				for (int j = i + 1; j < slots.length; j++) {
					slots[j].offset = iref.offset + iref.limit;
				}

				// The file pointer starts at 0, so the count and every slot record are rewritten
				// before the image is written at its own offset.
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				try {
					raf.writeInt(slots.length);

					for (int j = 0; j < slots.length; j++)
						slots[j].write(raf);

					raf.seek(iref.offset);
					raf.write(data);
				} finally {
					raf.close();
				}

				DocViewActivity a = DocViewActivity.getInstance();
				// Each newly stored page is also sent to the overlay service, which needs a
				// DocViewActivity instance; any failure here makes the result false even though
				// the file was written.
				DocOverlayService.requestThumbnail(a, /* pageIndex */index, /* path */a.getPdfName(), /* cnt */slots.length);
			} catch (Throwable t) {
				result = false;
			}
		}

		return result;
	}

	public final boolean open(final int pageCount, final AnimationParams params)
	{
		RandomAccessFile stream = null;

		this.params = params;

		try
		{
			if (file.exists())
			{
				stream = new RandomAccessFile(file, "rw");

				final int thumbsCount = stream.readInt();
				// A store written for a different page count is unusable: the throw deletes it and
				// falls through to create a new one.
				if (thumbsCount != pageCount)
				{
					throw new Exception("Bad ThumbsStoreFile - thumbsCount != pageCount");
				}

				slots = new PageImageRef[thumbsCount];
				for (int i = 0; i < thumbsCount; i++)
					slots[i] = new PageImageRef(this, stream);

				stream.close();

				return true;
			}
		}
		catch (Throwable t)
		{
			try
			{
				stream.close();
			}
			catch (Throwable t2)
			{
				// ignore
			}

			try
			{
				file.delete();
			}
			catch (Throwable t2)
			{
				// ignore
			}

			slots = null;
		}

		// no usable store: create an empty one
		try
		{
			// If the file cannot be created fresh, open gives up and returns false.
			if (!file.createNewFile())
			{
				return false;
			}

			slots = new PageImageRef[pageCount];

			// 12 header bytes per slot
			headerSize = 4 + slots.length * 12;

			final FileOutputStream fos = new FileOutputStream(file);
			try
			{
				DataOutputStream fo = new DataOutputStream(fos);

				fo.writeInt(slots.length);

				for (int i = 0; i < slots.length; i++)
				{
					// Each slot starts free, with its image offset just past the header.
					slots[i] = new PageImageRef(this, -1, headerSize, 0);
					slots[i].write(fo);
				}
			}
			finally
			{
				fos.close();
			}

			return true;
		}
		catch (Throwable t)
		{
			slots = null;

			return false;
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				// ignore
			}
		}
	}

	public final synchronized PageImageRef findThumb(int page)
	{
		PageImageRef result = null;
		for (int i = 0; i < slots.length; i++)
		{
			if (slots[i].index < 0)
				break; // free slot

			if (slots[i].index == page) {
				result = slots[i];
				break;
			}

		}

		return result;
	}
}
