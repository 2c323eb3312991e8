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
    return new PerfReport[param];
  }
  
  @Override
  public int ExportData(Object data, int expect_code, int[] out_data, int offset, int out_size)
  {
    PerfReport[] s = (PerfReport[])data;
    int ret = -1;
    if (null == s)
    {
      return ret;
    }
    if (expect_code != 9)
    {
      return -1;
    }
    if (out_data.length < offset + 14 * out_size)
    {
      return -1;
    }
    int i = offset;
    for (PerfReport t : s)
    {
      if (null == t)
      {
        break;
      }
      out_data[(i++)] = t.fps;
      out_data[(i++)] = t.targetFps;
      out_data[(i++)] = t.frameTime;
      out_data[(i++)] = t.cpuLoading;
      out_data[(i++)] = t.gpuLoading;
      out_data[(i++)] = t.cpuFrequency;
      out_data[(i++)] = t.gpuFrequency;
      out_data[(i++)] = t.cpuTemperature;
      out_data[(i++)] = t.gpuTemperature;
      out_data[(i++)] = t.batteryTemperature;
      out_data[(i++)] = t.memoryUsage;
      out_data[(i++)] = t.jankCount;
      out_data[(i++)] = t.mainThreadLoading;
      out_data[(i++)] = t.renderThreadLoading;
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
    int ret = -1;
    if (null == s)
    {
      return ret;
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
    int max_number = Math.min(s.length, in_size); //this can prevent overflow
    for (int j = 0; j < max_number; j++)
    {
      PerfReport t = s[j];
      if (null == t)
      {
        t = new PerfReport();
        s[j] = t;
      }
      t.fps = in_data[(i++)];
      t.targetFps = in_data[(i++)];
      t.frameTime = in_data[(i++)];
      t.cpuLoading = in_data[(i++)];
      t.gpuLoading = in_data[(i++)];
      t.cpuFrequency = in_data[(i++)];
      t.gpuFrequency = in_data[(i++)];
      t.cpuTemperature = in_data[(i++)];
      t.gpuTemperature = in_data[(i++)];
      t.batteryTemperature = in_data[(i++)];
      t.memoryUsage = in_data[(i++)];
      t.jankCount = in_data[(i++)];
      t.mainThreadLoading = in_data[(i++)];
      t.renderThreadLoading = in_data[(i++)];
    }
    return i;
  }
}
