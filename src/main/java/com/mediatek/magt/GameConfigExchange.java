/*
 * Copies one GameConfig to and from two consecutive ints, id then value, for type code 2.
 * SetupObject and ExportData use the same order, and each returns the index after the pair, or -1
 * for a null object, another code, a size above 1 or a short array.
 */
package com.mediatek.magt;

/**
 * GameConfig 数据交换器。
 */
public final class GameConfigExchange
  extends DataExchangeBase
{
  /** 支持的类型码。 */
  public final int[] supportedTypes = { 2 };
  
  public GameConfigExchange() {}
  
  /**
   * Ignores both arguments and returns a new default GameConfig.
   */
  @Override
  public Object Alloc(int expect_code, int param)
  {
    return new GameConfig();
  }
  
  @Override
  public int ExportData(Object data, int expect_code, int[] out_data, int offset, int out_size)
  {
    GameConfig s = (GameConfig)data;
    if (null == s)
    {
      return -1;
    }
    if (expect_code != 2)
    {
      return -1;
    }
    if (out_size > 1)
    {
      return -1;
    }
    if (out_data.length < offset + 2)
    {
      return -1;
    }
    int i = offset;
    
    out_data[(i++)] = s.id;
    out_data[(i++)] = s.value;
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
    GameConfig s = (GameConfig)data;
    if (null == s)
    {
      return -1;
    }
    if (expect_code != 2)
    {
      return -1;
    }
    if (in_size > 1)
    {
      return -1;
    }
    if (in_data.length < offset + 2)
    {
      return -1;
    }
    int i = offset;
    
    s.id = in_data[(i++)];
    s.value = in_data[(i++)];
    return i;
  }
}
