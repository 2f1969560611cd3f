/*
 * Parcelable record for one page that holds its index, width, height, a media flag and whether it
 * lies inside the requested range. It is built from a PdfPage with the range bounds, or read back
 * from a Parcel. writeToParcel writes the fields in the same order the Parcel constructor reads
 * them.
 */
package com.obnomex.doc.engine;

import android.os.Parcel;
import android.os.Parcelable;

public class PageProps
  implements Parcelable
{
  public static final Parcelable.Creator<PageProps> CREATOR = new PagePropsCreator();
  private int pageIndex;
  private int width;
  private int height;
  private boolean hasMedia;
  private boolean inRange = true;

  /**
   * The range is inclusive and -1 leaves a side open. With a range of 3 to 5, page 2 is out of
   * range and page 5 is in range.
   */
  PageProps(PdfPage page, int rangeStart, int rangeEnd) {
    this.hasMedia = page.isFitPage();
    this.width = page.getPageWidth();
    this.height = page.getPageHeight();
    this.pageIndex = page.getPageIndex();
    if ((rangeStart != -1) && (this.pageIndex < rangeStart))
      this.inRange = false;
    if ((rangeEnd != -1) && (this.pageIndex > rangeEnd))
      this.inRange = false;
  }

  PageProps(Parcel p)
  {
    this.pageIndex = p.readInt();
    this.width = p.readInt();
    this.height = p.readInt();
    // The array length must be two, matching the array writeToParcel writes.
    boolean[] bArr = new boolean[2];
    p.readBooleanArray(bArr);
    this.inRange = bArr[0];
    this.hasMedia = bArr[1];
  }

  public final int getWidth()
  {
    return this.width;
  }

  public final int getHeight()
  {
    return this.height;
  }

  public final boolean isInRange()
  {
    return this.inRange;
  }

  public final boolean hasMedia()
  {
    return this.hasMedia;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
    out.writeInt(this.pageIndex);
    out.writeInt(this.width);
    out.writeInt(this.height);
    out.writeBooleanArray(new boolean[] { this.inRange, this.hasMedia });
  }
}
