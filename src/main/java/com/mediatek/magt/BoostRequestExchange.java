/*
 * Copies a BoostRequest to and from a flat int array for type code 5. Alloc makes an empty record,
 * SetupObject fills it from five consecutive ints, and ExportData writes the same five fields back
 * in the same order, so the two methods must change together.
 */
package com.mediatek.magt;

/**
 * BoostRequest 数据交换器。
 */
public final class BoostRequestExchange
  extends DataExchangeBase
{
  /** 支持的类型码。 */
  public final int[] supportedTypes = { 5 };
  
  public BoostRequestExchange() {}
  
  /**
   * Both arguments are ignored; each call returns a new default record.
   */
  @Override
  public Object Alloc(int expect_code, int param)
  {
    return new BoostRequest();
  }
  
  /**
   * Returns the index just past the five written ints, or -1 for a null record, another code,
   * out_size above 1 or an array too short; with offset 3 it fills slots 3 to 7 and returns 8.
   */
  @Override
  public int ExportData(Object data, int expect_code, int[] out_data, int offset, int out_size)
  {
    BoostRequest s = (BoostRequest)data;
    if (null == s)
    {
      return -1;
    }
    if (expect_code != 5)
    {
      return -1;
    }
    if (out_size > 1)
    {
      return -1;
    }
    if (out_data.length < offset + 5)
    {
      return -1;
    }
    int i = offset;
    
    out_data[(i++)] = s.type;
    out_data[(i++)] = s.target;
    out_data[(i++)] = s.minValue;
    out_data[(i++)] = s.maxValue;
    out_data[(i++)] = s.duration;
    
    return i;
  }
  
  @Override
  public int[] GetSupportTypes()
  {
    return supportedTypes;
  }
  
  /**
   * Reads type, target, min, max and duration from offset onward and returns offset + 5, with the
   * same -1 cases as ExportData.
   */
  @Override
  public int SetupObject(Object data, int expect_code, int[] in_data, int offset, int in_size)
  {
    BoostRequest s = (BoostRequest)data;
    if (null == s)
    {
      return -1;
    }
    if (expect_code != 5)
    {
      return -1;
    }
    if (in_size > 1)
    {
      return -1;
    }
    if (in_data.length < offset + 5)
    {
      return -1;
    }
    int i = offset;
    
    s.type = in_data[(i++)];
    s.target = in_data[(i++)];
    s.minValue = in_data[(i++)];
    s.maxValue = in_data[(i++)];
    s.duration = in_data[(i++)];
    
    return i;
  }
}
