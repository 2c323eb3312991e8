/*
 * Carries one queued step or link marker from StepEventPortal to StepEventProcessor. reset, which
 * the constructor calls, gives every field a non-null default, so a fresh instance keeps the
 * category "_DEFAULT_" until it is set.
 */
package com.valneria.gpm.stepevent;

public class StepInfo {

	public boolean linked;
	
	public String eventCategory;
	public int typeCode;
	public int subTypeCode;
	public int stepCode;
	public String stepName;	
	public int networkType;
	public long timestamp;
	public long durationMillis;
	public int randomId;
	public String sessionId;
	public String sceneId;
	public String extraInfo;
	public String linkedSessionId;
	
	public StepInfo()
	{
		reset();
	}
	
	public void reset()
	{
		linked = false;
		eventCategory = "_DEFAULT_";
		typeCode = 0;
		subTypeCode = 0;
		stepCode = 0;
		stepName = "";	
		networkType = 0;
		timestamp = 0;
		durationMillis = 0;
		randomId = 0;
		sessionId = "";
		sceneId = "";
		extraInfo = "";
		linkedSessionId = "";
	}
	
}
