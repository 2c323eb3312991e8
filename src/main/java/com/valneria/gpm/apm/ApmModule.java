/*
 * Connects the host's module callbacks to a native monitoring layer for one app process.
 * handleRequest runs once and sets up the strategy, the stored open id, the helper managers and
 * native monitoring. Only at the end of a successful run does it set the initialized flag that
 * most callbacks check through checkEnabled. After that, onDataReady, onStart, onRelease, onStop
 * and onLoad run a per-scene state machine: a current scene name, a numeric level id, loaded,
 * finished and suspended flags, and a tag stack. Every scene event is sent as a levelControl call
 * carrying that level id.
 */
package com.valneria.gpm.apm;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.valneria.gpm.apm.app.AppFrameRate;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.matrix.backtrace.Backtrace;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.qcc.QccAgent;
import com.valneria.gpm.receiver.ReceiverMgr;
import com.valneria.gpm.reporter.RequestCosImp;
import com.valneria.gpm.reporter.RequestImp;
import com.valneria.gpm.reporter.TDMReportExecStatusHelper;
import com.valneria.gpm.service.ServiceAgent;
import com.valneria.gpm.stepevent.StepEventPortal;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.template.GPMModuleTemplate;
import com.valneria.gpm.utils.ActivityHelper;
import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.FileUtil;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.WeSightConnection;
import com.valneria.gpm.wifi.WifiScanner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * The NewApi lint check is silenced for the whole class; API-level-dependent calls are guarded by
 * explicit SDK_INT checks in recordStartUpTime, onDataReady and reportExitReason.
 */
@SuppressLint("NewApi")
public class ApmModule extends GPMModuleTemplate {
	/**
	 * Error codes grouped by operation: 100s for level load, 110s for load completed, 120s for
	 * level finish and 130s for init context; getStateName turns them into text.
	 */
	private static final int ERROR_MARK_LEVEL_LOAD_APPID_NULL = 100;
	private static final int ERROR_MARK_LEVEL_LOAD_CONTEXT_NULL = 101;
	private static final int ERROR_MARK_LEVEL_LOAD_SCENE_NAME_NULL = 102;
	private static final int ERROR_MARK_LEVEL_LOAD_APM_DISABLED = 103;
	private static final int ERROR_MARK_LEVEL_LOAD_SAME_SCENE_NAME = 104;

	private static final int ERROR_MARK_LEVEL_LOAD_COMPLETED_APPID_NULL = 110;
	private static final int ERROR_MARK_LEVEL_LOAD_COMPLETED_APM_DISABLED = 111;
	private static final int ERROR_MARK_LEVEL_LOAD_COMPLETED_NO_SCENE = 112;
	private static final int ERROR_MARK_LEVEL_LOAD_COMPLETED_REPEATED = 113;

	private static final int ERROR_MARK_LEVEL_FIN_APPID_NULL = 120;
	private static final int ERROR_MARK_LEVEL_FIN_APM_DISABLED = 121;
	private static final int ERROR_MARK_LEVEL_FIN_NO_SCENE = 122;
	private static final int ERROR_MARK_LEVEL_FIN_CONTEXT_NULL = 123;

	private static final int ERROR_INIT_CONTEXT_REPEATED = 130;
	private static final int ERROR_INIT_CONTEXT_CONTEXT_NULL = 131;
	private static final int ERROR_INIT_CONTEXT_APM_DISABLED = 132;
	private static final int ERROR_INIT_CONTEXT_EXCEPTION = 133;

	/**
	 * Starts with zero permits, so the thread from recordStartUpTime blocks in acquire until
	 * handleRequest releases a permit after a successful init.
	 */
	private static Semaphore startUpSemaphore = new Semaphore(0);
	/**
	 * Zero means not yet recorded; recordStartUpTime uses this as its run-once guard.
	 */
	private static long startUpTime = 0;
	/**
	 * Written by handleRequest before the semaphore release, so the startup thread reads the value
	 * for the current run once acquire returns.
	 */
	private static boolean versionChanged = false;

	private String openId = null;
	private APMCCStrategy apmStrategy = null;

	/**
	 * Source of level ids: each scene load copies it into levelId and then increments it, so the
	 * first scene gets 30000 and the second 30001.
	 */
	private int levelCounter = 30000;
	private int levelId = 30000;
	/**
	 * Null means no scene is open; almost every scene and tag callback refuses to act while it is
	 * null.
	 */
	private String currentScene = null;
	/**
	 * Set by onStart so that load completion is reported once per scene; onRelease and onDataReady
	 * clear it.
	 */
	private boolean levelLoaded = false;
	private boolean levelFinished = false;
	/**
	 * Last width passed to onResolutionChanged; onDataReady sends it with the level-start event.
	 */
	private int quality = 0;
	private QccAgent qccAgent = null;
	private boolean gfxInfoSet = false;
	/**
	 * Holds the names opened by onWarning, capped at 8 entries; onFlush pops it and onDataReady
	 * clears it for each new scene.
	 */
	private java.util.Stack tagStack = new java.util.Stack();
	private Routine routine = null;
	private ReceiverMgr receiverMgr = null;

	private TrimMemMgr trimMemMgr = null;
	private StepEventPortal stepEventPortal = null;
	/**
	 * True only after handleRequest has run to its end; initStarted is set at the start of the
	 * same call, so a failed init still blocks every retry.
	 */
	private boolean initialized = false;
	private boolean initStarted = false;
	private boolean buglyInfoWritten = false;

	private long serverTime = 0;
	private long localTimeSec = 0;
	private ServiceAgent serviceAgent = new ServiceAgent();
	private long levelStartTime = 0;
	private int sceneLoadTime = 0;

	private WifiScanner wifiScanner = null;

	private VirtualDisplayListener displayListener = null;

	/**
	 * An empty string means not fetched yet; initDeviceId retries the fetch until it returns a
	 * non-empty id.
	 */
	private String deviceId = "";
	/**
	 * Time of the last server-info request, in epoch milliseconds; onDataReady repeats the request
	 * when it is more than 30 hours old.
	 */
	private long lastConnectTime = 0;
	private AppFrameRate appFrameRate = null;

	/**
	 * Set by onStop and cleared by onLoad; while it is true, tag and load-completed events are
	 * rejected.
	 */
	private boolean suspended = false;
	private ScreenBrightnessMgr brightnessMgr = null;

	public ApmModule(String moduleName, String moduleTag, CCStrategyTemplate strategy,
			TDMReportExecStatusHelper statusHelper, SessionState sessionState, DeviceInfoHelper deviceInfoHelper) {
		super(moduleName, moduleTag, strategy, statusHelper, sessionState, deviceInfoHelper);
	}

	/**
	 * Records the startup time once, then posts it from a background thread after initialization
	 * has released the semaphore. Later calls return at once because startUpTime is no longer
	 * zero.
	 */
	public static void recordStartUpTime() {
		if (startUpTime != 0) {
			return;
		}
		startUpTime = SystemClock.elapsedRealtime();
		Runnable startUpRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					long appTime = 0;
					// getStartElapsedRealtime needs API 24; with this check appTime stays 0 below
					// API 24.
					if (Build.VERSION.SDK_INT >= 24) {
						appTime = android.os.Process.getStartElapsedRealtime();
					}
					// Blocks until handleRequest completes; if init returns early the permit is
					// never released and this thread keeps waiting.
					startUpSemaphore.acquire();
					GPMNativeHelper.postStartUpTime(startUpTime, appTime, versionChanged);
				} catch (Exception e) {
					GPMLogger.logInfo("post startUpTime error: " + e.getMessage());
				}
			}
		};
		Thread thread = new Thread(startUpRunnable);
		thread.setName("APM-startUpFinishThread");
		thread.start();
	}

	/**
	 * Shared gate for feature callbacks. It checks, in order, that a strategy exists, that init
	 * finished, that the named switch is on and that this is the main process. It logs the first
	 * check that fails and returns false.
	 */
	private boolean checkEnabled(String funcName, String ccSwitchName) {
		if (apmStrategy == null) {
			GPMLogger.logInfo("funcname: " + funcName + " cc is null");
			return false;
		}

		if (!initialized) {
			GPMLogger.logInfo("APM module inited failed");
			return false;
		}

		if (!apmStrategy.isFeatureEnabled(ccSwitchName)) {
			GPMLogger.logError("funcname: " + funcName + " disabled by qcc");
			return false;
		}

		if (!ApmLocalStrategy.getInstance().isMain()) {
			GPMLogger.logWarning("APM module stop");
			return false;
		}
		return true;
	}

	/**
	 * Marks the current scene as load-completed, once per scene. It sends action code 2 and
	 * measures the load time from the start time set in onDataReady.
	 */
	@Override
	public void onStart() {
		if (!checkEnabled("markLevelLoadCompleted", "MARK_LEVEL_LOAD_COMPLETED")) {
			return;
		}

		if (suspended) {
			GPMLogger.logWarning("markLevelLoadCompleted ERROR, scene is suspended");
			return;
		}

		String scene = currentScene;
		if (scene == null) {
			GPMLogger.logInfo("MarkLevelloadCompleted:  no current scene marked");
			if (GPMLogger.isLogging()) {
				GPMLogger.logWithCode(-1, "MarkLevelloadCompleted:  no current scene marked");
			}
			return;
		}
		if (levelLoaded) {
			GPMLogger.logInfo("MarkLevelloadCompleted:  the current level is loaded, " + currentScene);
			if (GPMLogger.isLogging()) {
				GPMLogger.logWithCode(-1,
						"MarkLevelloadCompleted:  the current level is loaded, " + currentScene);
			}
			return;
		}

		// The flag is set before the native call so that a second call for the same scene hits the
		// check above.
		levelLoaded = true;
		GPMNativeHelper.levelControl(levelId, 2, 0, scene, "");
		// Elapsed wall-clock time since onDataReady; for example, a start at 1000 ms and
		// completion at 3500 ms gives 2500.
		sceneLoadTime = (int) (System.currentTimeMillis() - levelStartTime);
		GPMLogger.logVerbose("scene loaded time: " + currentScene + " " + sceneLoadTime);
		if (GPMLogger.isLogging()) {
			GPMLogger.logWithCode(0, "MarkLevelloadCompleted:  " + currentScene);
		}
	}

	/**
	 * Pauses the current scene. A repeat call while already suspended does nothing, so the routine
	 * is paused and postPause(1) is sent once per pause.
	 */
	@Override
	public void onStop() {
		if (!checkEnabled("markLevelPause", "TAG_FUNC")) {
			return;
		}

		if (currentScene == null) {
			GPMLogger.logInfo("markLevelPause ERROR, no current scene marked");
			return;
		}

		if (suspended) {
			return;
		}

		suspended = true;
		if (routine != null) {
			routine.pause();
		}

		GPMNativeHelper.postPause(1);
	}

	/**
	 * Forwards the six motion values unchanged when the POST_TRACK_STATE switch allows it.
	 */
	@Override
	public void onDeviceMotion(float roll, float pitch, float yaw, float rx, float ry, float rz) {
		if (!checkEnabled("postCoordinates", "POST_TRACK_STATE")) {
			return;
		}

		GPMNativeHelper.postCoordinates(roll, pitch, yaw, rx, ry, rz);
	}

	/**
	 * Normalizes the message before posting: a blank string such as "  " or the literal "NA" is
	 * sent as null, and any other text is sent unchanged.
	 */
	@Override
	public void onErrorCode(int errorCode, String message) {
		if (!checkEnabled("postDyeingEvent", "POST_EVENT")) {
			return;
		}

		if (null != message && ((0 == message.trim().length()) || "NA".equals(message))) {
			message = null;
		}
		GPMNativeHelper.postEvent(errorCode, message);
	}

	/**
	 * Sends the given value as network latency, subject to the POST_NETWORK_LATENCY switch.
	 */
	@Override
	public void onLevelChanged(int latency) {
		if (!checkEnabled("postNetLatency", "POST_NETWORK_LATENCY")) {
			return;
		}

		GPMNativeHelper.postNTL(latency);
	}

	@Override
	public void onCustomEvent(String extraInfo, Map events) {

	}

	/**
	 * Reports a step event through a portal that is created on first use with the current context
	 * and session state; isSelf and totalResult are not passed on.
	 */
	@Override
	public void onStepEvent(
			String product,
			int ptid,
			int event,
			int result,
			String duration,
			String code,
			boolean isSelf,
			boolean totalResult) {
		if (!checkEnabled("postStepEvent", "POST_STEP_EVENT")) {
			return;
		}

		if (stepEventPortal == null) {
			stepEventPortal = new StepEventPortal(context, sessionState);
		}
		stepEventPortal.reportStep(product, ptid, event, result, duration, code);
	}

	/**
	 * Passes the level straight to setDeviceClass, with no init or strategy check.
	 */
	@Override
	public void onTrimMemory(int level) {
		GPMNativeHelper.setDeviceClass(level);
	}

	/**
	 * Stores the id in memory and under apm_user_name in apm_cfg, so that loadOpenId can restore
	 * it on a later init. Null is ignored and leaves the previous id in place.
	 */
	@Override
	public void onCommand(String openid1) {
		if (openid1 == null) {
			return;
		}

		openId = openid1;

		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString("apm_user_name", openId);
					editor.commit();
				}
			}
		}
		GPMNativeHelper.setOpenId(openid1);
		if (GPMLogger.isLogging()) {
			GPMLogger.logWithCode(0, "setOpenId: " + openid1);
		}
	}

	/**
	 * Keeps the width as the quality value for the next scene start and passes both dimensions to
	 * the native layer.
	 */
	@Override
	public void onResolutionChanged(int width, int height) {
		quality = width;
		GPMNativeHelper.setQuality(width, height);
	}

	@Override
	public void onNetworkChanged(String carrier, String accessPoint) {

	}

	/**
	 * Forwards the level as the target frame rate, with no gate.
	 */
	@Override
	public void onBatteryChanged(int level) {
		GPMNativeHelper.setTargetFramerate(level);
	}

	/**
	 * A null or empty id is only logged; it is still passed on to setRevisedVersion.
	 */
	@Override
	public void onPageChanged(String pageId) {
		if (pageId == null || pageId.isEmpty()) {
			GPMLogger.logInfo("VersionName is NULL or is empty");
		}

		GPMNativeHelper.setRevisedVersion(pageId);
	}

	/**
	 * Pairs the server time with the local clock in whole seconds; for example, 1700000000123 ms
	 * locally becomes 1700000000.
	 */
	@Override
	public void onTimeUpdate(long serverTime) {
		this.serverTime = serverTime;
		localTimeSec = System.currentTimeMillis() / 1000;
		GPMNativeHelper.syncServerTime(this.serverTime, localTimeSec, 1);
	}

	/**
	 * When the argument is false and a scene is open, the scene is finished through onRelease.
	 */
	@Override
	public void onForegroundChanged(boolean background) {
		if (!background && currentScene != null) {
			onRelease();
		}
	}

	@Override
	public void onResume() {

	}

	/**
	 * Only triggers a Wi-Fi scan, and only once handleRequest has created the scanner.
	 */
	@Override
	public void onDestroy() {
		if (wifiScanner != null) {
			wifiScanner.scan();
		}
	}

	/**
	 * Checks only the initialized flag, not any strategy switch, before passing the name to
	 * traceRoute.
	 */
	@Override
	public void onActivityChanged(String activityName) {
		if (!initialized) {
			GPMLogger.logInfo("APM module inited failed");
			return;
		}
		GPMNativeHelper.traceRoute(activityName);

	}

	/**
	 * Begins an extended tag with action code 15. Unlike onWarning, it does not push onto
	 * tagStack, so it is not subject to the limit of 8 or the repeat check.
	 */
	@Override
	public void onMessage(String messageBody) {
		if (!checkEnabled("beginExtTag", "EXT_TAG_FUNC")) {
			return;
		}

		if (currentScene == null) {
			GPMLogger.logInfo("beginExtTag error, there's no scene been marked");
			return;
		}

		if (suspended) {
			GPMLogger.logWarning("beginExtTag ERROR, scene is suspended");
			return;
		}

		if (messageBody == null) {
			GPMLogger.logInfo("AddTag ERROR, TagName is null");
			return;
		}

		GPMNativeHelper.levelControl(levelId, 15, 0, messageBody, "");
		GPMLogger.logVerbose("beginExtTag: " + messageBody + " in Level " + currentScene);
	}

	/**
	 * Opens a nested tag in the current scene with action code 11. It rejects a null name, a ninth
	 * open tag, and a name equal to the one on top of the stack; for example, pushing "A" then "A"
	 * rejects the second, while "A", "B", "A" is accepted.
	 */
	@Override
	public void onWarning(String error) {
		if (!checkEnabled("beginTag", "TAG_FUNC")) {
			return;
		}

		if (currentScene == null) {
			GPMLogger.logInfo("AddTag ERROR, no current scene marked");
			if (GPMLogger.isLogging()) {
				GPMLogger.logWithCode(-1, "beginTagError, no scene marked");
			}
			return;
		}

		if (suspended) {
			GPMLogger.logWarning("beginTag ERROR, scene is suspended");
			return;
		}

		if (error == null) {
			GPMLogger.logInfo("AddTag ERROR, TagName is null");
			return;
		}

		if (tagStack.size() >= 8) {
			GPMLogger.logInfo("AddTag ERROR, reaches max limit 8, return");
			if (GPMLogger.isLogging()) {
				GPMLogger.logWithCode(-1, "AddTag ERROR, reaches max limit 8");
			}
			return;
		}

		if (tagStack.size() != 0 && ((String) tagStack.peek()).equals(error)) {
			GPMLogger.logInfo("AddTag ERROR, equals the last TagName : " + error);
			if (GPMLogger.isLogging()) {
				GPMLogger.logWithCode(-1, "AddTag ERROR, equals the last TagName : " + error);
			}
			return;
		}

		tagStack.push(error);
		GPMNativeHelper.levelControl(levelId, 11, 0, error, "");
		GPMLogger.logVerbose("BeginTag: " + error + " in Level " + currentScene);
		if (GPMLogger.isLogging()) {
			GPMLogger.logWithCode(0, "BeginTag: " + error);
		}
	}

	/**
	 * Returns -1 when DEF_DCLS is off or no agent exists; otherwise the agent's answer is passed
	 * through.
	 */
	@Override
	public int checkStatus(String key, String section, String extra) {
		if (!checkEnabled("checkDCLSByQcc", "DEF_DCLS")) {
			return -1;
		}
		if (qccAgent == null) {
			return -1;
		}
		return qccAgent.judgeDeviceClass(key, section, extra);
	}

	/**
	 * Same gating as checkStatus, but calls the agent's synchronous variant.
	 */
	@Override
	public int queryResult(String key, String section, String extra) {
		if (!checkEnabled("checkDCLSByQccSync", "DEF_DCLS")) {
			return -1;
		}
		if (qccAgent == null) {
			return -1;
		}
		return qccAgent.judgeDeviceClassSync(key, section, extra);
	}

	/**
	 * Same gating again, with an extra config string passed to the agent.
	 */
	@Override
	public int computeScore(String key, String section, String extra, String config) {
		if (!checkEnabled("checkDCLSByString", "DEF_DCLS")) {
			return -1;
		}
		if (qccAgent == null) {
			return -1;
		}
		return qccAgent.judgeDeviceClassByString(key, section, extra, config);
	}

	/**
	 * Turns on both Java logging and native debug mode; handleRequest calls it when logImme is
	 * true.
	 */
	@Override
	public void onInit() {
		GPMLogger.enableLogging();
		GPMNativeHelper.enableDebugMode();
	}

	/**
	 * Enables strategy step events once init has finished and a strategy is present.
	 */
	@Override
	public void onAttach() {
		if (!initialized) {
			GPMLogger.logInfo("APM module inited failed");
			return;
		}
		if (apmStrategy == null) {
			return;
		}
		apmStrategy.enableApmStepEvent();
	}

	/**
	 * Closes an extended tag with action code 16; it does not touch tagStack either.
	 */
	@Override
	public void onTag(String tagName) {
		if (!checkEnabled("endExtTag", "EXT_TAG_FUNC")) {
			return;
		}

		if (currentScene == null) {
			GPMLogger.logInfo("endExtTag error, there's no scene been marked");
			return;
		}

		if (suspended) {
			GPMLogger.logWarning("endExtTag ERROR, scene is suspended");
			return;
		}

		if (tagName == null) {
			GPMLogger.logInfo("endExtTag ERROR, TagName is null");
			return;
		}

		GPMNativeHelper.levelControl(levelId, 16, 0, tagName, "");
		if (GPMLogger.isLogging()) {
			GPMLogger.logWithCode(0, "endTag");
		}
	}

	/**
	 * Pops the innermost tag opened by onWarning and closes it with action code 13. The empty
	 * check comes before the suspended check, and while suspended the stack is left unchanged.
	 */
	@Override
	public void onFlush() {
		if (!checkEnabled("endTag", "TAG_FUNC")) {
			return;
		}
		if (tagStack.size() == 0) {
			GPMLogger.logInfo("EndTag ERROR, there's no tag marked");
			if (GPMLogger.isLogging()) {
				GPMLogger.logWithCode(-1, "EndTag ERROR, there's no tag marked");
			}
			return;
		}

		if (suspended) {
			GPMLogger.logWarning("EndTag ERROR, scene is suspended");
			return;
		}

		String tag = (String) tagStack.pop();

		GPMNativeHelper.levelControl(levelId, 13, 0, tag, "");
		if (GPMLogger.isLogging()) {
			GPMLogger.logWithCode(0, "endTag");
		}
	}

	/**
	 * Maps an error code to text. Code 0 breaks out of the switch and returns an empty string, and
	 * any unlisted code returns "unknown error: " plus the number.
	 */
	@Override
	public String getStateName(int errorCode) {
		switch (errorCode) {
		case 0:
			break;
		case ERROR_INIT_CONTEXT_APM_DISABLED:
			return "InitContext, CC disabled";
		case ERROR_INIT_CONTEXT_CONTEXT_NULL:
			return "InitContext, context is null";
		case ERROR_INIT_CONTEXT_EXCEPTION:
			return "InitContext, exception occurred";
		case ERROR_INIT_CONTEXT_REPEATED:
			return "InitContext, init more than once";

		case ERROR_MARK_LEVEL_FIN_APM_DISABLED:
			return "MarkLevelFin, apm disabled";
		case ERROR_MARK_LEVEL_FIN_APPID_NULL:
			return "MarkLevelFin, appid is null";
		case ERROR_MARK_LEVEL_FIN_CONTEXT_NULL:
			return "MarkLevelFin, context is null";
		case ERROR_MARK_LEVEL_FIN_NO_SCENE:
			return "MarkLevelFin, no scene set";

		case ERROR_MARK_LEVEL_LOAD_COMPLETED_APM_DISABLED:
			return "MarkLevelLoadCompleted, apm disabled";
		case ERROR_MARK_LEVEL_LOAD_COMPLETED_APPID_NULL:
			return "MarkLevelLoadCompleted, AppId is null";
		case ERROR_MARK_LEVEL_LOAD_COMPLETED_NO_SCENE:
			return "MarkLevelloadCompleted, no scene set";
		case ERROR_MARK_LEVEL_LOAD_COMPLETED_REPEATED:
			return "MarkLevelloadCompleted, current level is loaded";

		case ERROR_MARK_LEVEL_LOAD_APM_DISABLED:
			return "MarkLevelLoad, CC disabled";
		case ERROR_MARK_LEVEL_LOAD_APPID_NULL:
			return "MarkLevelLoad, AppId is null";
		case ERROR_MARK_LEVEL_LOAD_CONTEXT_NULL:
			return "MarkLevelLoad, context is null";
		case ERROR_MARK_LEVEL_LOAD_SAME_SCENE_NAME:
			return "MarkLevelLoad, Same scene name";
		case ERROR_MARK_LEVEL_LOAD_SCENE_NAME_NULL:
			return "MarkLevelLoad, SceneName is null";
		default:
			return "unknown error: " + errorCode;
		}
		return "";
	}

	/**
	 * One-shot initialization. It returns -1 on any repeat call, 10003 when the strategy blocks
	 * the x86 check, the module or the INIT switch, and 0 on success. Only the success path sets
	 * initialized and releases the startup semaphore.
	 */
	@Override
	public int handleRequest(String extras, String ext, boolean logImme) {
		if (initStarted) {
			return -1;
		}
		saveBuglyVersion();

		// Set early, so even an init that returns 10003 prevents any later attempt.
		initStarted = true;

		if (qccAgent == null) {
			qccAgent = new QccAgent(context, extras, deviceInfoHelper);
		}

		// apmStrategy stays null when the template strategy is another type; checkEnabled then
		// rejects every gated callback.
		if (strategy instanceof APMCCStrategy) {
			apmStrategy = (APMCCStrategy) strategy;
		}

		if (logImme) {
			onInit();
		}

		// Runs before RequestImp.initOnce, so the request layer receives either the id stored by
		// onCommand or the one restored from preferences.
		loadOpenId();
		RequestImp.initOnce(context, moduleTag, openId, deviceInfoHelper);
		RequestCosImp.initOnce(context);

		if (isNetworkingEnabled()) {
			new Thread(new Runnable() {
				public void run() {
					try {
						GPMLogger.logWarning("ValneRia Init Networking");
						RequestImp.reportNetWorkByValneRia(true);
					} catch (Exception e) {
						GPMLogger.logInfo("get server info failed: " + e.getMessage());
					}
				}
			}).start();
		}

		initTriFiles();
		// GPU info is fetched and sent here with the true flag; onDataReady sends it again with
		// false on the first scene load.
		EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(context, true);
		try {
			GPMNativeHelper.nativeSetGfxInfo(gpuInfo.getVendor(), gpuInfo.getRender(), gpuInfo.getVersion());
		} catch (Exception e) {
			GPMLogger.logInfo("NativeSetGfxInfo Error");
		}

		// These checks come after the networking thread and the file setup, so those have already
		// run when 10003 is returned.
		if (DeviceInfoHelper.isX86() && !apmStrategy.isFeatureEnabled("X86_OPEN_COLLECT")) {
			GPMLogger.logInfo("x86 collection disabled by cc");
			return 10003;
		}

		initDeviceId();

		// The startup message is sent on its own thread with a random sequence value and the
		// current network status, so network work stays off the calling thread.
		if (apmStrategy.isFeatureEnabled("LAUNCH_MSG")) {
			Runnable startupRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						Random rnd = new Random();
						GPMNativeHelper.packetAndSendByTDM("apm_startup", 0, 0, 0, "NA",
								((Integer)NetworkUtil.getNetworkStatus(context).getFirst()).intValue(), System.currentTimeMillis(),
								0, rnd.nextInt(), sessionState.getSessionId(), deviceId, sessionState.getAppId(),
								"NA");
					} catch (Exception e) {
						GPMLogger.logInfo("SendbootMsg error: " + e.getMessage());
					}
				}
			};
			Thread thread = new Thread(startupRunnable);
			thread.setName("APM-startupThread");
			thread.start();
		}

		if (!apmStrategy.checkModuleEnabled()) {
			GPMLogger.logInfo("disabled by CC Strategy, init failed");
			return 10003;
		}
		if (!apmStrategy.isFeatureEnabled("INIT")) {
			GPMLogger.logInfo("init disabled by CC strategy, init failed");

			return 10003;
		}

		GPMLogger.logError("APM SDK VERSION: " + "836");
		FileUtil.prepare(context);
		// Starts the 30-hour refresh window that onDataReady checks.
		lastConnectTime = System.currentTimeMillis();

		// Each manager is created only when null; since handleRequest runs at most once, they are
		// in practice built once.
		if (receiverMgr == null) {
			receiverMgr = new ReceiverMgr();
			receiverMgr.register(context);
		}

		if (routine == null) {
			routine = new Routine(context, apmStrategy, deviceInfoHelper.appId);
		}

		if (trimMemMgr == null) {
			trimMemMgr = new TrimMemMgr(context, apmStrategy);
		}

		if (wifiScanner == null) {
			wifiScanner = new WifiScanner(context, apmStrategy);
		}

		if (displayListener == null) {
			displayListener = new VirtualDisplayListener(context, apmStrategy);
		}

		GPMNativeHelper.setGameActivity(ActivityHelper.getMainActivity());

		// The list order sets the order in which LifeCycleMgr receives the managers; the
		// brightness manager is added only when its feature switch is on.
		List managerList = new java.util.ArrayList();
		managerList.add(routine);
		managerList.add(receiverMgr);
		managerList.add(trimMemMgr);
		managerList.add(wifiScanner);
		managerList.add(displayListener);
		if (apmStrategy.isFeatureEnabled("FEATURE_SCREEN_BRIGHTNESS")) {
			brightnessMgr = new ScreenBrightnessMgr(context);
			managerList.add(brightnessMgr);
		}
		LifeCycleMgr.register(context, managerList);

		// Starts the routine before native monitoring; onStop, onLoad, onRelease and onDataReady
		// act on this same routine.
		routine.start();
		GPMNativeHelper.startNativeMonitoring();

		if (apmStrategy.isFeatureEnabled("TRACE_THREAD")) {
			try {
				GPMLogger.logVerbose("init with backtrace");
				System.loadLibrary("ApmBacktrace");
				Backtrace.Mode jstMode = Backtrace.Mode.Fp;
				// The configured index is used only when it falls within 0 to values().length - 1;
				// any other value keeps the Fp mode.
				if (apmStrategy.getJstMode() < Backtrace.Mode.values().length && apmStrategy.getJstMode() >= 0) {
					jstMode = Backtrace.Mode.values()[apmStrategy.getJstMode()];
				}
				Backtrace.getInstance()
				.configure(context.getApplicationContext())
				.setMode(jstMode)
				.apply();
			} catch (Throwable t) {
				GPMLogger.logVerbose("failed to find backtrace lib");
			}
		}

		GPMLogger.logVerbose("ValneRia INIT SUCCESSED");
		initialized = true;

		// Assigned before release so that the waiting startup thread posts the current result.
		versionChanged = checkVersionChanged();
		startUpSemaphore.release();

		serviceAgent.startProcessAliveMonitor(context, apmStrategy);

		reportExitReason();
		return 0;
	}

	/**
	 * Fetches the device id only while it is empty and passes it to native code only when the
	 * fetch returns a non-empty value; an empty result is retried on the next call.
	 */
	private void initDeviceId() {

		if (deviceId.isEmpty()) {
			deviceId = WeSightConnection.fetchDeviceId();
			if (!deviceId.isEmpty()) {
				GPMNativeHelper.SetCsDeviceId(deviceId);
			}
		}
	}

	/**
	 * False when no strategy is set; otherwise the FEATURE_NETWORKING_MIN switch decides.
	 */
	private boolean isNetworkingEnabled() {
		if (apmStrategy == null) {
			return false;
		}
		return apmStrategy.isFeatureEnabled("FEATURE_NETWORKING_MIN");
	}

	/**
	 * On Android 11 (API 30) and later, asks for at most one historical exit record for this
	 * package, where pid 0 means any process. It only logs the reason, status, PSS, RSS and
	 * timestamp.
	 */
	private void reportExitReason() {
		if (!apmStrategy.isFeatureEnabled("FEATURE_EXIT_INFO")) {
			return;
		}

		if (Build.VERSION.SDK_INT >= 30) {
			try {

				ActivityManager mAcMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				if (mAcMgr == null) {
					return;
				}
				List<ApplicationExitInfo> exitInfos = mAcMgr.getHistoricalProcessExitReasons(
					deviceInfoHelper.packageName, 0, 1);
				if (exitInfos == null || exitInfos.size() != 1) {
					return;
				}
				ApplicationExitInfo exitInfo = exitInfos.get(0);
				if (exitInfo == null) {
					return;
				}
				GPMLogger.logDebugAndroid("ExitReason " + exitInfo.getReason() + " " + exitInfo.getStatus()
				    + " " + (int)exitInfo.getPss() + " " + (int)exitInfo.getRss() + " " + exitInfo.getTimestamp());

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the fixed version string into BuglySdkInfos when the stored value differs from it.
	 * The flag is set only after an actual write, so a matching stored value leaves it false.
	 */
	private void saveBuglyVersion() {
		if (context == null) {
			return;
		}

		if (buglyInfoWritten) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
		if (prefs != null) {
			String version = prefs.getString("b563002ef4", "N/A");
			String buglyVersion = "8.3.6.2.3.1";
			if (version == null || version.equals("N/A") || !version.equals(buglyVersion)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("b563002ef4", buglyVersion);
				editor.commit();
				buglyInfoWritten = true;
			}
		}
	}

	/**
	 * Compares "versionName#versionCode", for example "1.2#12", with the value stored under
	 * apm_version_check and then stores the current one. The first run reads "N/A" and reports a
	 * change.
	 */
	private boolean checkVersionChanged() {
		String currentVersion = deviceInfoHelper.versionName + "#" + deviceInfoHelper.versionCode;
		String prevVersion = "";
		boolean changed = false;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
			if (sp != null) {
				prevVersion = sp.getString("apm_version_check", "N/A");
				changed = !prevVersion.equals(currentVersion);
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putString("apm_version_check", currentVersion);
					editor.commit();
				}
			}
		}

		GPMLogger.logDebugAndroid("currentVersion :" + currentVersion + " " + prevVersion + " " + changed);

		return changed;
	}

	/**
	 * If onCommand supplied an id before init, that id is saved; otherwise the saved id is
	 * restored, falling back to "APM_HN", and passed to native code.
	 */
	private void loadOpenId() {
		// write openId
		if (this.openId != null) {
			SharedPreferences sp = this.context.getSharedPreferences(("apm_cfg"), Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putString("apm_user_name", this.openId);
					editor.commit();
				}
			}
		}

		// restore the last saved open id
		if (this.openId == null) {
			SharedPreferences sp = this.context.getSharedPreferences(("apm_cfg"), Context.MODE_PRIVATE);
			if (sp != null) {
				String lastLoginName = sp.getString("apm_user_name", "APM_HN");
				GPMLogger.logDebugAndroid("retrive last login name : " + lastLoginName);

				this.openId = lastLoginName;
				if (openId != null) {
					GPMNativeHelper.setOpenId(this.openId);
				}
			}
		}
	}

	/**
	 * Opening tri_init in private mode creates it, or truncates it, as an empty file; it is then
	 * closed at once. The valneria directory is also prepared.
	 */
	private void initTriFiles() {
		try {
			FileOutputStream stream = context.openFileOutput("tri_init", Context.MODE_PRIVATE);
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		FileUtil.prepareDir(context.getFilesDir(), "valneria");
	}

	/**
	 * Creates the portal on first use, as onStepEvent does, and links it to the given session id.
	 */
	@Override
	public void onSessionChanged(String sessionId) {
		if (!checkEnabled("linkStepEventSession", "POST_STEP_EVENT")) {
			return;
		}

		if (stepEventPortal == null) {
			stepEventPortal = new StepEventPortal(context, sessionState);
		}

		if (stepEventPortal != null) {
			stepEventPortal.linkSession(sessionId);
		} else {
			GPMLogger.logInfo("linkStepEventSession error, portal is null");
		}
	}

	/**
	 * Resumes a suspended scene and sends postPause(2), the counterpart of onStop's postPause(1).
	 * It does nothing when the scene is not suspended.
	 */
	@Override
	public void onLoad() {
		if (!checkEnabled("markLevelContinue", "TAG_FUNC")) {
			return;
		}

		if (currentScene == null) {
			GPMLogger.logInfo("markLevelContinue ERROR, no current scene marked");
			return;
		}

		if (!suspended) {
			return;
		}

		suspended = false;
		if (routine != null) {
			routine.resume();
		}

		GPMNativeHelper.postPause(2);
	}

	/**
	 * Finishes the open scene with action code 3. It clears currentScene and unmarks the routine,
	 * so a later onDataReady starts fresh.
	 */
	@Override
	public void onRelease() {
		if (!checkEnabled("markLevelFin", "MARK_LEVEL_FIN")) {
			return;
		}

		if (currentScene == null) {
			GPMLogger.logInfo("markLevelFin, no scene marked");
			GPMLogger.logWithCode(-1, "markLevelFin, no scene marked");
			return;
		}

		// The resume goes through onLoad's own TAG_FUNC check, so the scene is resumed only when
		// that switch is also on.
		if (suspended) {
			onLoad();
		}

		levelFinished = true;
		levelLoaded = false;
		GPMNativeHelper.levelControl(levelId, 3, 0, currentScene, "");
		GPMLogger.logVerbose("markLevelFin, Level : " + currentScene);
		// The name is kept before currentScene is cleared, so the final log line can still report
		// it.
		String finishedScene = currentScene;
		currentScene = null;
		if (routine != null) {
			routine.unmarkLevel();
		}
		GPMLogger.logWithCode(0, "markLevelFin, sceneName: " + finishedScene);
	}

	/**
	 * Starts a scene. It tags the load with a new UUID, sets GPU info on the first call, drops a
	 * repeat of the open scene name, finishes any other open scene, and then assigns the next
	 * level id and sends action code 1.
	 */
	@Override
	public void onDataReady(String scene) {
		if (!checkEnabled("markLevelLoad", "MARK_LEVEL_LOAD")) {
			return;
		}

		if (scene == null) {
			GPMLogger.logInfo("MarkLevelLoad ERROR, SceneName is null");
			GPMLogger.logWithCode(-1, "markLevelLoad, SceneName is null");
			return;
		}

		UUID uuid = UUID.randomUUID();
		WeSightConnection.setUuids(sessionState.getAppId(), sessionState.getSessionId(), uuid.toString());

		initDeviceId();

		// Tags are cleared before the same-scene check, so even a filtered repeat call empties the
		// tag stack.
		if (tagStack != null) {
			tagStack.clear();
		}

		if (!gfxInfoSet) {
			EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(context, false);
			GPMNativeHelper.nativeSetGfxInfo(gpuInfo.getVendor(), gpuInfo.getRender(), gpuInfo.getVersion());
			GPMLogger.logDebugAndroid(gpuInfo.getVendor() + " " + gpuInfo.getRender() + "  " + gpuInfo.getVersion());

			// Qualcomm graphics collection is allowed only on API 29 or later with a vendor name
			// matching "qualcomm" in any case; the routine then follows the resulting switch.
			apmStrategy
			.resetEnabledQualcommGfx(Build.VERSION.SDK_INT >= 29 && "qualcomm".equalsIgnoreCase(gpuInfo.getVendor()));
			routine.setGfxEnabled(apmStrategy.isFeatureEnabled("QUALCOMM_GFX"));
			gfxInfoSet = true;
		}

		// Only a repeat of the open scene that has not finished is filtered; after onRelease,
		// currentScene is null, so the same name starts a new level.
		if (currentScene != null && scene.equals(currentScene) && !levelFinished) {
			GPMLogger.logInfo("MarkLevelLoad: scene name is the same, sceneName : " + currentScene);
			GPMLogger.logWithCode(-1, "markLevelLoad repeated: " + scene
					+ ", filtered");
			return;
		}

		// refresh server info once more than 30 hours have passed
		if (System.currentTimeMillis() - lastConnectTime > 108000000L) {
			// The timestamp is refreshed only when networking is enabled, so with networking off
			// the check passes on every later load.
			if (isNetworkingEnabled()) {
				lastConnectTime = System.currentTimeMillis();
				GPMLogger.logDebugAndroid("re-connect server info");
				new Thread(new Runnable() {
					public void run() {
						try {
							RequestImp.reportNetWorkByValneRia(true);
						} catch (Exception e) {
							GPMLogger.logInfo("get server info failed: " + e.getMessage());
						}
					}
				}).start();
			}
		}

		// Loading a new scene while another is open finishes the old one first, so two scenes are
		// never open at once.
		if (currentScene != null) {
			onRelease();
			GPMLogger.logWithCode(0,
					"markLevelLoad without markLevelFin: " + scene + " , auto markLevelFin");
		}
		levelFinished = false;
		levelLoaded = false;
		// An empty name is replaced by a fixed placeholder, so the scene is still tracked and
		// later calls do not treat it as missing.
		if (scene.length() == 0) {
			scene = "A_DEF_NULL_";
		}
		currentScene = scene;
		levelId = levelCounter;
		levelCounter++;

		String main = ActivityHelper.getMainActivity();
		GPMLogger.logDebugAndroid(" main activity :" + main);
		GPMNativeHelper.setGameActivity(main);

		// The same UUID given to WeSightConnection above is sent with the level start, linking the
		// two records.
		GPMNativeHelper.levelControl(levelId, 1, quality, scene, uuid.toString());

		if (apmStrategy != null && apmStrategy.isFeatureEnabled("LOW_MEM_STATE_REPORT")) {
			GPMNativeHelper.readLowMemInfoMmap();
		}
		GPMLogger.logVerbose("MarkLevelLoad, Level : " + scene);

		if (routine != null) {
			routine.markLevel();
		}

		// Taken after all setup calls, so the load time that onStart computes excludes this
		// method's own work.
		levelStartTime = System.currentTimeMillis();

		GPMLogger.logWithCode(0, "markLevelLoad: " + scene);
	}
}
