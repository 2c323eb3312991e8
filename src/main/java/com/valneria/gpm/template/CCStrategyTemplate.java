/*
 * Defines the feature names a module strategy can be asked about, and the typed configuration
 * reads shared by all strategies. Subclasses decide, through the two abstract checks, whether a
 * module and each named feature are on. The final getters pass a key and a default to
 * GPMNativeHelper and return its value, so every strategy reads configuration the same way.
 */
package com.valneria.gpm.template;

import com.valneria.gpm.jni.GPMNativeHelper;

public abstract class CCStrategyTemplate {
	/**
	 * Callers pass the string value, not the constant's name; some values keep a FEATURE_ prefix
	 * and others do not, so use the constants rather than building the strings.
	 */
	public static final String FEATURE_DISPLAY_LISTENER		= "DISPLAY_LISTENER";
	public static final String FEATURE_POST_FRAME			= "POST_FRAME";
	public static final String FEATURE_BATTERY_ENERGY			= "BATTERY_ENERGY";
	public static final String FEATURE_TAG_FUNC =  "TAG_FUNC";
	public static final String FEATURE_INIT						= "INIT";
	public static final String FEATURE_LAUNCHMSG               = "LAUNCH_MSG";
	public static final String FEATURE_SET_SERVERINFO			= "SET_SERVERINFO";
	public static final String FEATURE_THERMAL_STATUS_CHANGE	= "THERMAL_STATUS_CHANGE";
	public static final String FEATURE_LOW_MEM_STATE_REPORT		= "LOW_MEM_STATE_REPORT";
	public static final String FEATURE_BATTERY_SAVE_MODE		= "BATTERY_SAVE_MODE";
	public static final String FEATURE_SCREEN_BRIGHTNESS		= "FEATURE_SCREEN_BRIGHTNESS";
	public static final String FEATURE_POST_TRACK_STATE		= "POST_TRACK_STATE";
	public static final String FEATURE_SAVE_FPS				    = "SAVE_FPS";
	public static final String FEATURE_DETECH_IN_TIMEOUT		= "DETECH_IN_TIMEOUT";
	public static final String FEATURE_POST_VALUE_XX		= "POST_VALUE_XX";
	public static final String FEATURE_NETWORKING_MIN		= "FEATURE_NETWORKING_MIN";

	public static final String FEATURE_CHECK_DECLS_BY_STRING = "FEATURE_CHECK_DECLS_BY_STRING";
	public static final String FEATURE_CHECK_DECLS_BY_QCC = "CHECK_DECLS_BY_QCC";
	public static final String FEATURE_CHECK_DECLS_BY_QCC_SYNC = "CHECK_DECLS_BY_QCC_SYNC";
	public static final String FEATURE_MARK_LEVEL_LOAD_COMPLETED = "MARK_LEVEL_LOAD_COMPLETED";
	public static final String FEATURE_TRACE_THREAD = "TRACE_THREAD";
	public static final String FEATURE_ENABLED_DEBUG_MODE = "ENABLED_DEBUG_MODE";
	public static final String FEATURE_EXIT_INFO     = "FEATURE_EXIT_INFO";
	public static final String FEATURE_BOARDCAST_RECEIVER = "BOARDCAST_RECEIVER";
	public static final String FEATURE_PROCESS_ALIVE_MONITOR = "PROCESS_ALIVE_MONITOR";
	public static final String FEATURE_MARK_LEVEL_LOAD = "MARK_LEVEL_LOAD";
	public static final String FEATURE_POST_STEP_EVENT = "POST_STEP_EVENT";
	public static final String FEATURE_QUALCOMM_GFX = "QUALCOMM_GFX";
	public static final String FEATURE_POST_NETWORK_LATENCY = "POST_NETWORK_LATENCY";
	public static final String FEATURE_X86_OPEN_COLLECT = "X86_OPEN_COLLECT";
	public static final String FEATURE_EXTERNAL_FLASH = "EXTERNAL_FLASH";
	public static final String FEATURE_LIFECYCLE = "LIFECYCLE";
	public static final String FEATURE_MARK_LEVEL_FIN = "MARK_LEVEL_FIN";
	public static final String FEATURE_POST_EVENT = "POST_EVENT";
	public static final String FEATURE_SET_OPENID = "SET_OPENID";
	public static final String FEATURE_SET_QUALITY = "SET_QUALITY";
	public static final String FEATURE_SET_VERSION_IDEN = "SET_VERSION_IDEN";
	public static final String FEATURE_LOCAL_SETTLE = "LOCAL_SETTLE";
	public static final String FEATURE_DEF_DCLS = "DEF_DCLS";
	public static final String FEATURE_EXT_TAG_FUNC = "EXT_TAG_FUNC";

	/**
	 * Each strategy implements this to say whether its module should run at all.
	 */
	public abstract boolean checkModuleEnabled();
	
	/**
	 * Takes one of the FEATURE_ values above as name; how an unknown name is treated is up to the
	 * subclass.
	 */
	public abstract boolean isFeatureEnabled(String name);

	/**
	 * These getters are final, so subclasses cannot change where configuration is read from;
	 * default_val is handed to the native side along with the key.
	 */
	public final boolean getBool(String name, boolean default_val) {
		return GPMNativeHelper.getBoolByCCService(name, default_val);
	}

	public final double getDouble(String name, double default_val) {
		return GPMNativeHelper.getDoubleByCCService(name, default_val);
	}

	public final int getInt(String name, int default_val) {
		return GPMNativeHelper.getIntByCCService(name, default_val);
	}

	public final long getLong(String name, long default_val) {
		return GPMNativeHelper.getLongByCCService(name, default_val);
	}

	public final String getString(String name, String res, String default_val) {
		return GPMNativeHelper.getStringByCCService(name, default_val);
	}

}
