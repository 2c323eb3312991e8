/*
 * Converts PerfReport arrays to and from int arrays for type code 9, using fourteen ints per
 * record in one field order shared by both directions. Alloc gives an array of empty slots,
 * SetupObject fills it and creates missing records, and ExportData flattens it back. Both return
 * the index just past the last record handled, or -1 for a null array, another code or an int
 * array too short for the requested count.
 */
package com.mediatek.magt;

/**
 * PerfReport 数组的数据交换器。
 */
public final class PerfReportArrayExchange
  extends DataExchangeBase
{
  /** 支持的类型码。 */
  public final int[] supportedTypes = { 9 };
  
  public PerfReportArrayExchange() {}
  
  @Override
  public Object Alloc(int expect_code, int param)
  {
    // Slots start null; a negative param throws NegativeArraySizeException.
    return new PerfReport[param];
  }
  
  @Override
  public int ExportData(Object data, int expect_code, int[] out_data, int offset, int out_size)
  {
    PerfReport[] s = (PerfReport[])data;
    if (null == s)
    {
      return -1;
    }
    if (expect_code != 9)
    {
      return -1;
    }
    // The length check covers all out_size records even when fewer are written.
    if (out_data.length < offset + 14 * out_size)
    {
      return -1;
    }
    int i = offset;
    // Writes at most min(s.length, out_size) records and stops at the first null; with offset 0,
    // out_size 2 and three records it writes 28 ints and returns 28.
    int max_number = Math.min(s.length, out_size);
    for (int j = 0; j < max_number; j++)
    {
      PerfReport t = s[j];
      if (null == t)
      {
        break;
      }
      out_data[(i++)] = t.frameId;
      out_data[(i++)] = t.targetFps;
      out_data[(i++)] = t.powerState;
      out_data[(i++)] = t.cpuState;
      out_data[(i++)] = t.cpuTarget;
      out_data[(i++)] = t.cpuPower;
      out_data[(i++)] = t.cpuLevel;
      out_data[(i++)] = t.gpuState;
      out_data[(i++)] = t.gpuTarget;
      out_data[(i++)] = t.gpuPower;
      out_data[(i++)] = t.gpuLevel;
      out_data[(i++)] = t.thermalTemp;
      out_data[(i++)] = t.thermalState;
      out_data[(i++)] = t.thermalBudget;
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
    PerfReport[] s = (PerfReport[])data;
    if (null == s)
    {
      return -1;
    }
    if (expect_code != 9)
    {
      return -1;
    }
    if (in_data.length < offset + 14 * in_size)
    {
      return -1;
    }
    int i = offset;
    // Missing records are created; with offset 5, in_size 1 and a one-slot array it reads ints 5
    // to 18 and returns 19.
    int max_number = Math.min(s.length, in_size); //this can prevent overflow
    for (int j = 0; j < max_number; j++)
    {
      PerfReport t = s[j];
      if (null == t)
      {
        t = new PerfReport();
        s[j] = t;
      }
      t.frameId = in_data[(i++)];
      t.targetFps = in_data[(i++)];
      t.powerState = in_data[(i++)];
      t.cpuState = in_data[(i++)];
      t.cpuTarget = in_data[(i++)];
      t.cpuPower = in_data[(i++)];
      t.cpuLevel = in_data[(i++)];
      t.gpuState = in_data[(i++)];
      t.gpuTarget = in_data[(i++)];
      t.gpuPower = in_data[(i++)];
      t.gpuLevel = in_data[(i++)];
      t.thermalTemp = in_data[(i++)];
      t.thermalState = in_data[(i++)];
      t.thermalBudget = in_data[(i++)];
    }
    return i;
  }
}
