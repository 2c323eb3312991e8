/*
 * Parcelable creator that builds a default ThreadLoad, fills it via readFromParcel, and makes
 * arrays of null slots.
 */
package com.mediatek.magt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ThreadLoad 的 Parcelable 创建器。
 */
public final class ThreadLoadCreator
  implements Parcelable.Creator
{
  @Override
  public Object createFromParcel(Parcel parcel)
  {
    ThreadLoad t = new ThreadLoad();
    t.readFromParcel(parcel);
    return t;
  }
  
  @Override
  public Object[] newArray(int size)
  {
    return new ThreadLoad[size];
  }
}
