/*
 * Converts GameConfig arrays to and from int arrays for type code 7, using two ints per element,
 * id then value. Alloc makes an array of param empty slots, SetupObject fills it and creates
 * missing elements, and ExportData flattens it back.
 */
package com.mediatek.magt;

/** 用于GameConfig数组的数据交换器。 */
public final class GameConfigArrayExchange
  extends DataExchangeBase
{
  /** 支持的类型码。 */
  public final int[] supportedTypes = { 7 };
  
  public GameConfigArrayExchange() {}
  
  @Override
  public Object Alloc(int expect_code, int param)
  {
    // Slots start null; a negative param throws NegativeArraySizeException.
    return new GameConfig[param];
  }
  
  @Override
  public int ExportData(Object data, int expect_code, int[] out_data, int offset, int out_size)
  {
    GameConfig[] s = (GameConfig[])data;
    if (null == s)
    {
      return -1;
    }
    if (expect_code != 7)
    {
      return -1;
    }
    if (out_data.length < offset + 2 * out_size)
    {
      return -1;
    }
    int i = offset;
    // Stops at the first null element or after out_size pairs; with offset 0, out_size 2 and three
    // configs it writes four ints and returns 4.
    for (GameConfig t : s)
    {
      if (null == t)
      {
        break;
      }
      if (i >= offset + 2 * out_size)
      {
        break;
      }
      out_data[(i++)] = t.id;
      out_data[(i++)] = t.value;
    }
    return i;
  }
  
  @Override
  public int[] GetSupportTypes()
  {
    return supportedTypes;
  }
  
  @Override
  public int SetupObject(Object data, int expect_code, int[] in_data, int offset, int in_size)
  {
    GameConfig[] s = (GameConfig[])data;
    if (null == s)
    {
      return -1;
    }
    if (expect_code != 7)
    {
      return -1;
    }
    if (in_data.length < offset + 2 * in_size)
    {
      return -1;
    }
    int i = offset;
    // Only min(s.length, in_size) elements are read, so extra input pairs are ignored and the
    // result is offset plus twice that count.
    int max_number = Math.min(s.length, in_size); //this can prevent overflow
    for (int j = 0; j < max_number; j++)
    {
      GameConfig t = s[j];
      if (null == t)
      {
        t = new GameConfig();
        s[j] = t;
      }
      t.id = in_data[(i++)];
      t.value = in_data[(i++)];
    }
    return i;
  }
}
