/*
 * Copies one PerfReport to and from fourteen consecutive ints for type code 4. SetupObject and
 * ExportData walk the fields in the same order, from frameId to thermalBudget, so adding or
 * reordering a field means changing both. Each returns the index after the block, or -1 for a null
 * object, another code, a size above 1 or a short array.
 */
package com.mediatek.magt;

/**
 * PerfReport 数据交换器。
 */
public final class PerfReportExchange
  extends DataExchangeBase
{
  /** 支持的类型码。 */
  public final int[] supportedTypes = { 4 };
  
  public PerfReportExchange() {}
  
  /**
   * Ignores both arguments and returns a new default PerfReport.
   */
  @Override
  public Object Alloc(int expect_code, int param)
  {
    return new PerfReport();
  }
  
  @Override
  public int ExportData(Object data, int expect_code, int[] out_data, int offset, int out_size)
  {
    PerfReport s = (PerfReport)data;
    if (null == s)
    {
      return -1;
    }
    if (expect_code != 4)
    {
      return -1;
    }
    // An out_size of 0 or below still writes one record; only sizes above 1 are rejected.
    if (out_size > 1)
    {
      return -1;
    }
    if (out_data.length < offset + 14)
    {
      return -1;
    }
    // With offset 10 this fills slots 10 to 23 and returns 24.
    int i = offset;
    
    out_data[(i++)] = s.frameId;
    out_data[(i++)] = s.targetFps;
    out_data[(i++)] = s.powerState;
    out_data[(i++)] = s.cpuState;
    out_data[(i++)] = s.cpuTarget;
    out_data[(i++)] = s.cpuPower;
    out_data[(i++)] = s.cpuLevel;
    out_data[(i++)] = s.gpuState;
    out_data[(i++)] = s.gpuTarget;
    out_data[(i++)] = s.gpuPower;
    out_data[(i++)] = s.gpuLevel;
    out_data[(i++)] = s.thermalTemp;
    out_data[(i++)] = s.thermalState;
    out_data[(i++)] = s.thermalBudget;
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
    PerfReport s = (PerfReport)data;
    if (null == s)
    {
      return -1;
    }
    if (expect_code != 4)
    {
      return -1;
    }
    // As in ExportData, only in_size above 1 is rejected.
    if (in_size > 1)
    {
      return -1;
    }
    if (in_data.length < offset + 14)
    {
      return -1;
    }
    int i = offset;
    
    s.frameId = in_data[(i++)];
    s.targetFps = in_data[(i++)];
    s.powerState = in_data[(i++)];
    s.cpuState = in_data[(i++)];
    s.cpuTarget = in_data[(i++)];
    s.cpuPower = in_data[(i++)];
    s.cpuLevel = in_data[(i++)];
    s.gpuState = in_data[(i++)];
    s.gpuTarget = in_data[(i++)];
    s.gpuPower = in_data[(i++)];
    s.gpuLevel = in_data[(i++)];
    s.thermalTemp = in_data[(i++)];
    s.thermalState = in_data[(i++)];
    s.thermalBudget = in_data[(i++)];
    return i;
  }
}
