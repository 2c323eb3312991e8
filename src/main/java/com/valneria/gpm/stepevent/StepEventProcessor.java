/*
 * Runs a single background loop that drains the StepInfoQueue, one item per semaphore permit. Link
 * markers add their category to a set of linked categories. Ordinary steps get the network type
 * plus session and scene ids from SessionState, then go to the native sender. The loop runs only
 * after start() creates its named thread.
 */
package com.valneria.gpm.stepevent;

import android.content.Context;

import com.valneria.gpm.apm.NetworkUtil;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.utils.GPMLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class StepEventProcessor implements Runnable {

	private StepInfoQueue infoQueue;
	private Semaphore stepSemaphore = null;   
	private Context context = null;
	/**
	 * Holds the categories seen in link markers; entries are only added, so once linked, a
	 * category stays linked for the life of this processor.
	 */
	private Map linkedCategories;
	private SessionState sessionState;

	public StepEventProcessor(StepInfoQueue infoQueue, Semaphore semaphore,Context context, SessionState sessionState)
	{
		linkedCategories = new HashMap();
		this.context = context;
		stepSemaphore = semaphore;
		this.infoQueue = infoQueue;	
		this.sessionState = sessionState;
	}
	
	/**
	 * Fills the fields the portal leaves at their defaults; with no context, the network type
	 * stays 0. For linked categories it copies the scene id into linkedSessionId and sets linked.
	 */
	private void fillStepInfo(StepInfo stepInfo, boolean isLinkedSession)
	{
		if (null != context)
			stepInfo.networkType = (Integer) NetworkUtil.getNetworkStatus(context).getFirst();
		else
			stepInfo.networkType = 0;
		stepInfo.sessionId = sessionState.getSessionId();
		stepInfo.sceneId = sessionState.getSceneId();

        if (isLinkedSession)
        {
        	GPMLogger.logVerbose("Linked Session");
        	stepInfo.linkedSessionId = sessionState.getSceneId();
        	stepInfo.linked = true;
        }	
	}
	
	public void start()
	{
		Thread stepThread = new Thread(this);
		stepThread.setName("APM-StepEvent Processing Thread");
		stepThread.start();
	}

	@Override
	public void run() {
		while(true)
		{
			try{
				// An interrupt while waiting ends the thread for good, and any items still queued
				// are not sent.
				stepSemaphore.acquire();
			}catch(InterruptedException e){
				GPMLogger.logInfo("Semaphone acquire failed");
				return;
			}
			// This takes the oldest item, so a backlog is handled first-in first-out. A link marker
			// links only the steps queued after it.
			StepInfo stepInfo = infoQueue.pollLast();
			// If a permit ever finds the queue empty, the loop just waits for the next permit.
			if (stepInfo == null)
			   continue;
			
			if (stepInfo.linked)
			{
				GPMLogger.logVerbose("Link session: " + stepInfo.eventCategory);
				if (null != stepInfo.eventCategory &&
						!linkedCategories.containsKey(stepInfo.eventCategory))
					linkedCategories.put(stepInfo.eventCategory, Boolean.valueOf(true));
			}
			else
			{
				boolean isLinkedSession = 	linkedCategories.containsKey(stepInfo.eventCategory);
				fillStepInfo(stepInfo, isLinkedSession);
				try{
				GPMNativeHelper.packetAndSendByTDM(stepInfo.eventCategory, stepInfo.typeCode, stepInfo.subTypeCode, stepInfo.stepCode, stepInfo.stepName,
						stepInfo.networkType, stepInfo.timestamp, (int)stepInfo.durationMillis, stepInfo.randomId, stepInfo.sessionId, stepInfo.sceneId,
						stepInfo.linkedSessionId, stepInfo.extraInfo);
				}
				catch(Exception e)
				{
					GPMLogger.logInfo("StepEvent error: " + e.getMessage());
				}
			}

		}
	}
}
