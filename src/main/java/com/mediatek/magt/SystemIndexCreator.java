/*
 * Parcelable creator that builds a default SystemIndex, fills it via readFromParcel, and makes
 * arrays of null slots.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SystemIndex 的 Parcelable 创建器。
 */
public final class SystemIndexCreator
  implements Parcelable.Creator
{
  @Override
  public Object createFromParcel(Parcel parcel)
  {
    SystemIndex t = new SystemIndex();
    t.readFromParcel(parcel);
    return t;
  }
  
  @Override
  public Object[] newArray(int size)
  {
    return new SystemIndex[size];
  }
}
