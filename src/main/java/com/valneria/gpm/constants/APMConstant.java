/*
 * Groups the report kinds in a nested enum, with no behavior.
 */
package com.valneria.gpm.constants;

public class APMConstant {
  public enum ReportType {
    kSceneData,
    kInTimeData,
    kSceneDataCos,
    kBinDataCos
  }
}
