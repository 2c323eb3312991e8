/*
 * Parcelable creator that builds a default SystemIndex64, fills it with readFromParcel, and makes
 * arrays of null SystemIndex64 slots.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SystemIndex64 的 Parcelable 创建器。
 */
public final class SystemIndex64Creator
  implements Parcelable.Creator
{
  public SystemIndex64Creator() {}
  
  @Override
  public Object createFromParcel(Parcel parcel)
  {
    SystemIndex64 t = new SystemIndex64();
    t.readFromParcel(parcel);
    return t;
  }
  
  @Override
  public Object[] newArray(int size)
  {
    return new SystemIndex64[size];
  }
}
