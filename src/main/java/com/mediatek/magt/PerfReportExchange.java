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
  
  @Override
  public Object Alloc(int expect_code, int param)
  {
    return new PerfReport();
  }
  
  @Override
  public int ExportData(Object data, int expect_code, int[] out_data, int offset, int out_size)
  {
    PerfReport s = (PerfReport)data;
    int ret = -1;
    if (null == s)
    {
      return ret;
    }
    if (expect_code != 4)
    {
      return -1;
    }
    if (out_size > 1)
    {
      return -1;
    }
    if (out_data.length < offset + 14 * out_size)
    {
      return -1;
    }
    int i = offset;
    
    out_data[(i++)] = s.fps;
    out_data[(i++)] = s.targetFps;
    out_data[(i++)] = s.frameTime;
    out_data[(i++)] = s.cpuLoading;
    out_data[(i++)] = s.gpuLoading;
    out_data[(i++)] = s.cpuFrequency;
    out_data[(i++)] = s.gpuFrequency;
    out_data[(i++)] = s.cpuTemperature;
    out_data[(i++)] = s.gpuTemperature;
    out_data[(i++)] = s.batteryTemperature;
    out_data[(i++)] = s.memoryUsage;
    out_data[(i++)] = s.jankCount;
    out_data[(i++)] = s.mainThreadLoading;
    out_data[(i++)] = s.renderThreadLoading;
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
    int ret = -1;
    if (null == s)
    {
      return ret;
    }
    if (expect_code != 4)
    {
      return -1;
    }
    if (in_size > 1)
    {
      return -1;
    }
    if (in_data.length < offset + 14 * in_size)
    {
      return -1;
    }
    int i = offset;
    
    s.fps = in_data[(i++)];
    s.targetFps = in_data[(i++)];
    s.frameTime = in_data[(i++)];
    s.cpuLoading = in_data[(i++)];
    s.gpuLoading = in_data[(i++)];
    s.cpuFrequency = in_data[(i++)];
    s.gpuFrequency = in_data[(i++)];
    s.cpuTemperature = in_data[(i++)];
    s.gpuTemperature = in_data[(i++)];
    s.batteryTemperature = in_data[(i++)];
    s.memoryUsage = in_data[(i++)];
    s.jankCount = in_data[(i++)];
    s.mainThreadLoading = in_data[(i++)];
    s.renderThreadLoading = in_data[(i++)];
    return i;
  }
}
