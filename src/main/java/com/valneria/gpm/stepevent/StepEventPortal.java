/*
 * Takes step reports on the caller's thread and stamps each one with a time, the gap since the
 * previous report in the same category, and a random id. It then hands the report to a background
 * StepEventProcessor through a shared StepInfoQueue. Every enqueue is paired with one release on a
 * semaphore that starts at zero, so the processor takes one item per permit.
 */
package com.valneria.gpm.stepevent;

import android.content.Context;

import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.utils.GPMLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class StepEventPortal {

	private Context context = null;
	
	private StepInfoQueue infoQueue;
	private Semaphore stepSemaphore = null; 
	private Random random;
	/**
	 * Holds the last report timestamp for each event category, used to compute durationMillis;
	 * entries are overwritten but never removed.
	 */
	private Map lastEventTimes;
	
	private SessionState sessionState;
	
	private StepEventProcessor processor;

	public StepEventPortal(Context context, SessionState sessionState)
	{
		this.context = context;
		infoQueue = new StepInfoQueue();
		stepSemaphore = new Semaphore(0);
		random = new Random();
		processor = null;
		lastEventTimes = new HashMap();
		this.sessionState = sessionState;
	}
	
	
	/**
	 * Queues a marker rather than a step. If no reportStep call has started the processor yet, the
	 * marker and its permit wait in the queue until one does.
	 */
	public void linkSession(String eventCategory)
	{
		StepInfo stepInfo = new StepInfo();
		stepInfo.linked = true;
		stepInfo.eventCategory = eventCategory;
		infoQueue.enqueue(stepInfo);
		stepSemaphore.release();
	}
	
	public void reportStep(String eventCategory, int typeCode, int subTypeCode, int stepCode, String stepName, String extraInfo)
	{
		if (processor == null)
		{
			processor = new StepEventProcessor(infoQueue, stepSemaphore, context, sessionState);
			processor.start();
		}
			
		// The processor is started before this check, so a report with a null category still
		// starts it, but the report itself is dropped.
		if (eventCategory == null)
		{
			GPMLogger.logInfo("EventCategory is NULL");
			return;
		}
		if (null == stepName || stepName.length() == 0)
				stepName = "NA";
		if (null == extraInfo || extraInfo.length() == 0)
			extraInfo = "NA";
		StepInfo stepInfo = new StepInfo();
		stepInfo.eventCategory = eventCategory;
		stepInfo.typeCode = typeCode;
		stepInfo.subTypeCode = subTypeCode;
		stepInfo.stepCode = stepCode;
		stepInfo.stepName = stepName;
		stepInfo.extraInfo = extraInfo;
		stepInfo.timestamp = System.currentTimeMillis();
        // Example: reports in category "login" at 1000 and 1250 ms get durations 0 and 250.
        Long lastTime = (Long)lastEventTimes.get(eventCategory);
        if (lastTime != null)
        	stepInfo.durationMillis = stepInfo.timestamp - lastTime;
        else
        	stepInfo.durationMillis = 0;
        lastEventTimes.put(eventCategory, stepInfo.timestamp);
        stepInfo.randomId = random.nextInt();
		infoQueue.enqueue(stepInfo);
		stepSemaphore.release();
	}	
	
}
