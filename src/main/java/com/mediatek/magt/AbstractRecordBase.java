package com.mediatek.magt;

import android.os.Parcel;

public abstract class AbstractRecordBase
{
  /** Default constructor. */
  public AbstractRecordBase() {}

  /** Reads the fields back in place, as written by writeToParcel. */
  public abstract void readFromParcel(Parcel in);
}
