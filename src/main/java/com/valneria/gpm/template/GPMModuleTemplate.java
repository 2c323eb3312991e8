/*
 * Base class for monitoring modules: it holds the collaborators every module shares and defines
 * the callbacks a host can deliver. Six hooks are abstract and must be implemented. The other
 * callbacks do nothing or return 0, so a subclass overrides only the events it handles. The
 * constructor does not set the context; attachContext does, so the context is null until that
 * call.
 */
package com.valneria.gpm.template;

import android.content.Context;

import com.valneria.gpm.messageobserver.GeneralObserver;
import com.valneria.gpm.messageobserver.IMessageObserver;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.reporter.TDMReportExecStatusHelper;
import com.valneria.gpm.utils.DeviceInfoHelper;

import java.util.Map;

public abstract class GPMModuleTemplate {
	/**
	 * Holds the application context, not the one passed in, once attachContext has run.
	 */
	protected Context context;
	protected String moduleId;
	protected CCStrategyTemplate strategy;
	protected SessionState sessionState;
	protected TDMReportExecStatusHelper execStatusHelper;
	protected String moduleTag;
	protected DeviceInfoHelper deviceInfoHelper;
	
	/**
	 * Each module instance creates these in its constructor, each with its own fixed name.
	 */
	protected IMessageObserver onMarkLevelLoadObserver;
	protected IMessageObserver onSetQualityObserver;
	protected IMessageObserver onLogObserver;
	protected IMessageObserver onFpsNotifyObserver;
	
	
	
	/**
	 * Stores the arguments as given, without checks, and creates the four observers; nothing here
	 * uses the context.
	 */
	public GPMModuleTemplate(String moduleId, String moduleTag, CCStrategyTemplate strategy, TDMReportExecStatusHelper execStatusHelper, SessionState sessionState, DeviceInfoHelper deviceInfoHelper){
		this.moduleId = moduleId;
		this.moduleTag = moduleTag;
		this.strategy  = strategy;
		this.execStatusHelper = execStatusHelper;
		this.sessionState = sessionState;
		this.deviceInfoHelper = deviceInfoHelper;
		
		this.onMarkLevelLoadObserver = new GeneralObserver("GPMOnMarkLevelLoad", true);
		this.onSetQualityObserver = new GeneralObserver("GPMOnSetQuality", true);
		this.onLogObserver = new GeneralObserver("GPMOnLog", true);
		this.onFpsNotifyObserver = new GeneralObserver("GPMOnFpsNotify", true);
	}

	/**
	 * onInit and onRelease are the only lifecycle hooks without a default, so every module must
	 * define its own setup and teardown.
	 */
	public abstract void onInit();
	public abstract void onRelease();
	
	public void onStart(){
		return;
	}
	
	public void onStop(){
		return;
	}
	
	/**
	 * Returns an int status chosen by the subclass; the base class gives no meaning to the values.
	 */
	public abstract int handleRequest(String name, String value, boolean flag);

	public abstract void onDataReady(String data);
	
	public abstract void onCommand(String command);
	
	public abstract String getStateName(int state);
	
	public void onDeviceMotion(float x1, float y1, float z1, float x2, float y2, float z2){
		return;
	}

	public void onErrorCode(int code, String str){
		return;
	}
	
	public void onPropertyChanged(String key, String value){
		return;
	}
	
	public void onCustomEvent(String eventName, Map params){
		return;
	}

	public void onLevelChanged(int level){
		return;
	}
	
	public void onStepEvent(String eventCategory, int typeCode, int subTypeCode, int stepCode, String stepName, String extraInfo, boolean flag, boolean extraFlag) {
		return;
	}

	public void onFrameStats(float fps, int max, int min, int length, int depth, int jank, int unstable, int low, int normal, int high, String details) {
		return;
	}

	public void onSceneChanged(String scene){
		return;
	}
	
	/**
	 * Keeps the application context so the module does not hold a shorter-lived one; a null
	 * argument throws NullPointerException here.
	 */
	public void attachContext(Context context) {
		this.context = context.getApplicationContext();
	}

	public void onResume(){
		return;
	}
	
	public void onDestroy(){
		return;
	}
	
	public void onActivityChanged(String activity){
		return;
	}
	
	public void onFeatureChanged(String feature){
		return;
	}
	
	public void onKeyValueLog(String key, String value){
		return;
	}
	
	public void onTaggedEvent(String tag, Map params){
		return;
	}
	
	public void onMessage(String message){
		return;
	}
	
	public void onConfigUpdated(Map configMap){
		return;
	}
	
	/**
	 * The three int-returning hooks return 0 unless overridden.
	 */
	public int checkStatus(String module, String state, String error){
		return 0;
	}
	
	public int queryResult(String courseId, String testId, String testName){
		return 0;
	}
	
	public int computeScore(String courseId, String testId, String testName, String reportData){
		return 0;
	}
	
	public void onTrimMemory(int level){
		return;

	}

	public void onResolutionChanged(int width, int height){
		return;
	}

	public void onNetworkChanged(String networkType, String networkStatus){
		return;
	}

	public void onBatteryChanged(int level){
		return;
	}

	public void onPageChanged(String page){
		return;
	}

	public void onTimeUpdate(long time){
		return;
	}

	public void onForegroundChanged(boolean foreground){
		return;
	}

	public void onWarning(String warningMsg){
		return;
	}

	public void onLoad(){
		return;
	}

	public void onTag(String functionName){
		return;
	}

	public void onReset(){
		return;
	}
	
	public void onFlush(){
		return;
	}

	public void onSessionChanged(String sessionId){
		return;
	}
	
	public void onAttach(){
		// Do nothing。
		
		return;
	}
	
	/**
	 * Returns the strategy given at construction, which may be null if the caller passed null.
	 */
	public CCStrategyTemplate getStrategy(){
		return this.strategy;
	}
	
	public String getModuleId(){
		return moduleId;
	}
	

}
