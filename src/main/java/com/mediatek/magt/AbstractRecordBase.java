package com.mediatek.magt;

public abstract class AbstractRecordBase
{
  /** Default constructor. */
  public AbstractRecordBase() {}
}
