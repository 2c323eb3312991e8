/*
 * Abstract IDataExchange base whose 64-bit variants return 0 without reading or writing the long
 * arrays, unless a subclass overrides them.
 */
package com.mediatek.magt;

/** 数据交换基类。
 * 从本类继承并提供具体实现以支持MAGT框架支持的各种类型。
 */
public abstract class DataExchangeBase
  implements IDataExchange
{
  
  /** 数据交换类默认构造。 */
  public DataExchangeBase() {}
  
  @Override
  public int ExportData64(Object data, int type, long[] out_data, int offset, int out_size)
  {
    return 0;
  }
  
  @Override
  public int SetupObject64(Object data, int type, long[] in_data, int offset, int in_size)
  {
    return 0;
  }
}
