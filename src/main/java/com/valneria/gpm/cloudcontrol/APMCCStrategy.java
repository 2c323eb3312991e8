/*
 * Holds the cloud-control on/off switches and sampling intervals for the monitoring module, and
 * answers feature queries by key string. The constructor gives the object to
 * GPMNativeHelper.initNativeCCStrategy before doing anything else, so the logged values and the
 * getters reflect whatever that call left in the fields. isFeatureEnabled maps each key to one
 * flag, to a fixed true or false, or, for an unknown key, to a logged false. Step events need both
 * a cloud flag and an opt-in through enableApmStepEvent.
 */
package com.valneria.gpm.cloudcontrol;

import android.content.Context;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.utils.GPMLogger;

import java.lang.reflect.Field;

public class APMCCStrategy extends CCStrategyTemplate {

  /**
   * Returned by checkModuleEnabled; it is separate from the per-feature switches that
   * isFeatureEnabled reads.
   */
  private boolean mEnabledModule = false;

  private boolean mEnabledInitFunc = false;
  private boolean mEnabledLevelFunc = false;
  private boolean mEnabledDCLSFunc = false;

  private boolean mEnabledDyeingEventFunc = false; //for post_event api
  private boolean mEnabledStepEventFunc = false; // for post_step_event  api

  private boolean mEnabledPostValueXXFunc = false; //for post_value_xx api
  private boolean mEnabledTagFunc = false; // for post tag api
  private boolean mEnabledExtTagFunc = false;// for post ext tag api
  private boolean mEnabledPostFrameFunc = false;// for post frame api
  private boolean mEnabledDebugModeFunc = false;// for debug mode switch

  private boolean mEnabledExternalFlashFunc = false;  // for external flash scan function

  private boolean mEnabledLifeCycle = false; //for fb life cycle
  private boolean mEnabledBroadcastReceiver = false; //for system broadcast receiver
  private boolean mEnabledLaunchMsg = false;           //for launch msg

  private boolean mEnableLocalSettle = false;


  private boolean mExnableArchx86 = false; //for x86 collect

  private boolean mEnabledLowMemStateReport = false;
  private boolean mEnabledProcessAliveMonitor = false;

  private boolean mEnabledThermalStatusChange = false;

  private boolean mEnabledQualcommGfx = false;

  private boolean mEnableJankStackTrace = false;

  private boolean mEnabledBatteryEnergy = false;
  private boolean mEnabledBatterySaveMode = false;
  private boolean mEnabledDisplayListener = false;
  private boolean mEnabledExitInfo = false;
  private boolean mEnabledScreenBrightness = false;

  private boolean mNetworkingMin = false;

  private boolean mEnableStepEventFuncByApi = false; // set through enableApmStepEvent

  /**
   * Default sampling intervals. The getters return them unchanged, and only the first three appear
   * in the constructor's verbose log.
   */
  private int mPssIntervals = 8;

  private int mBatteryIntervals = 2;

  private int mNetTrafficIntervals = 1;

  private int mOomMemFactorIntervals = 2;

  private int mFreshRateIntervals = 10;

  private int mScanInterval = 10;

  private int mJstMode = 0;

  public APMCCStrategy(boolean printLog, Context context) {

    // Field initializers have already run at this point, so any values this call writes into the
    // fields replace the defaults above.
    GPMNativeHelper.initNativeCCStrategy(this);

    if (printLog) {
      // The loop reads private fields without setAccessible, because the calling class is the
      // declaring class. Every field is a primitive, so the boxed value is never null when
      // toString is called.
      Field[] declaredFields = APMCCStrategy.class.getDeclaredFields();
      if (declaredFields != null) {
        for (Field field : declaredFields) {
          try {
            GPMLogger.logDebugAndroid("CC VLAUE: " + field.getName() + "  " + field.get(this).toString());
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          }
        }
      }
    }


    GPMLogger.logVerbose(String.format("intervals:  %d %d %d  ", mPssIntervals, mBatteryIntervals, mNetTrafficIntervals));

  }

  public void enableApmStepEvent() {
    mEnableStepEventFuncByApi = true;
  }

  public int getBatteryIntervals() {
    return mBatteryIntervals;
  }
  public int getFreshRateIntervals() {
    return mFreshRateIntervals;
  }

  public int getJstMode() {
    return mJstMode;
  }

  public int getNetTrafficIntervals() {
    return mNetTrafficIntervals;
  }

  public int getOomMemFactorIntervals() {
    return mOomMemFactorIntervals;
  }

  public int getPssIntervals() {
    return mPssIntervals;
  }

  @Override
  public boolean checkModuleEnabled() {
    return mEnabledModule;
  }

  @Override
  public boolean isFeatureEnabled(String featureKeyName) {
    // A null key throws NullPointerException from the string switch rather than reaching default.
    switch (featureKeyName) {
      case "INIT":
        return mEnabledInitFunc;
      case "MARK_LEVEL_FIN":
      case "MARK_LEVEL_LOAD":
      case "MARK_LEVEL_LOAD_COMPLETED":
        return mEnabledLevelFunc;
      // DEF_DCLS is always enabled, whatever the DCLS flag says.
      case "DEF_DCLS":
        return true;
      case "CHECK_DECLS_BY_QCC":
      case "CHECK_DECLS_BY_QCC_SYNC":
      case "FEATURE_CHECK_DECLS_BY_STRING":
        return mEnabledDCLSFunc;

      case "POST_EVENT":
        return mEnabledDyeingEventFunc;

      case "POST_STEP_EVENT":
        // Both flags must be true. The non-short-circuit & on booleans gives the same result as
        // &&; for example, cloud true with no API opt-in gives true & false, which is false.
        return (mEnabledStepEventFunc & mEnableStepEventFuncByApi);

      case "POST_VALUE_XX":
        return mEnabledPostValueXXFunc;

      case "POST_FRAME":
        return mEnabledPostFrameFunc;

      case "TAG_FUNC":
        return mEnabledTagFunc;

      case "EXT_TAG_FUNC":
        return mEnabledExtTagFunc;

      case "ENABLED_DEBUG_MODE":
        return mEnabledDebugModeFunc;

      case "EXTERNAL_FLASH":
        return mEnabledExternalFlashFunc;

      case "LIFECYCLE":
        return mEnabledLifeCycle;

      case "BOARDCAST_RECEIVER":
        return mEnabledBroadcastReceiver;

      case "LAUNCH_MSG":
        return mEnabledLaunchMsg;

      case "LOCAL_SETTLE":
        return mEnableLocalSettle;

      // These keys are always enabled and depend on no field.
      case "POST_NETWORK_LATENCY":
      case "SET_QUALITY":
      case "SET_OPENID":
      case "SET_VERSION_IDEN":
      case "POST_TRACK_STATE":
        return true;

      // These keys are always disabled.
      case "SET_SERVERINFO":
      case "DETECH_IN_TIMEOUT":
        return false;

      case "X86_OPEN_COLLECT":
        return mExnableArchx86;

      case "LOW_MEM_STATE_REPORT":
        return mEnabledLowMemStateReport;
      case "PROCESS_ALIVE_MONITOR":
        return mEnabledProcessAliveMonitor;
      case "THERMAL_STATUS_CHANGE":
        return mEnabledThermalStatusChange;

      case "QUALCOMM_GFX":
        return mEnabledQualcommGfx;

      case "TRACE_THREAD":
        return mEnableJankStackTrace;

      case "BATTERY_ENERGY":
        return mEnabledBatteryEnergy;
      case "BATTERY_SAVE_MODE":
        return mEnabledBatterySaveMode;
      case "DISPLAY_LISTENER":
        return mEnabledDisplayListener;
      case "FEATURE_EXIT_INFO":
        return mEnabledExitInfo;
      case "FEATURE_SCREEN_BRIGHTNESS":
        return mEnabledScreenBrightness;

      case "FEATURE_NETWORKING_MIN":
        return mNetworkingMin;
      // An unknown key is logged and treated as disabled.
      default:
        GPMLogger.logInfo("cannot find target rule: " + featureKeyName);
        return false;
    }
  }

  /**
   * This can only switch the feature off: true & false becomes false, while false & true stays
   * false, so a later call can never turn the flag back on.
   */
  public void resetEnabledQualcommGfx(boolean enabled) {
    mEnabledQualcommGfx = mEnabledQualcommGfx & enabled;
  }

  public int getWifiScanInterval() {
    return mScanInterval;
  }
}
