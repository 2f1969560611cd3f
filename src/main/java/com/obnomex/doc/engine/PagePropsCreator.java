/*
 * Creator behind PageProps.CREATOR; it builds an item from a Parcel and allocates typed PageProps
 * arrays.
 */
package com.obnomex.doc.engine;

import android.os.Parcel;
import android.os.Parcelable;

final class PagePropsCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel source)
  {
    return new PageProps(source);
  }

  public final Object[] newArray(int size)
  {
    return new PageProps[size];
  }
}
