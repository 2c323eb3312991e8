package com.mediatek.magt;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.mediatek.magt.impl.NativeLibImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

/**
 * Tracks Activity lifecycle events per task and reports changes between the
 * resumed and paused global state to the native layer. A pause is evaluated
 * only after a grace period.
 *
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks
{
    /**
     * Maps a task ID to a HashMap from activity hashCode to ActivityEntry. All access is
     * synchronized on this outer map.
     */
    public final HashMap activitiesByTask = new HashMap();
    /**
     * Wall-clock time before which evaluate() returns without doing anything. A pause sets it, and
     * a resume resets it to now.
     */
    public volatile long idleUntil = 0;
    public int resumedThreadId = 0;
    /**
     * Last state reported. It starts as RESUMED, so the first evaluation that counts no activity
     * reports PAUSED.
     */
    public int state = StateIndex.STATE_RESUMED;
    private static final long IDLE_GRACE_PERIOD_MS = 2000;
    private final Timer idleTimer = new Timer(true);

    /**
     * Evaluates the current global state of all tracked activities across all tasks.
     * Counts the activities that are considered active and remembers the task of the last one.
     * Notifies the native layer if the global state changes.
     */
    public synchronized void evaluate()
    {
        long nowMs = System.currentTimeMillis();
        // For example, a pause at 10000 ms sets this limit to 12000 ms. A later pause pushes it
        // further, so an earlier timer that fires first returns here.
        if (nowMs < idleUntil)
            return;

        // Calculate the current state for Activities based on HashMaps
        int activeActivities = 0;
        int currentTaskId = 0;

        synchronized(activitiesByTask)
        {
            // Iterate over outer HashMap values to get HashMaps, and [then] the ActivityEntry
            Iterator it = activitiesByTask.values().iterator();
            while(it.hasNext())
            {
                HashMap activitiesInTask = (HashMap)it.next();

                Iterator actIt = activitiesInTask.values().iterator();
                while(actIt.hasNext())
                {
                    ActivityEntry entry = (ActivityEntry)actIt.next();
                    // Every state stored by this class's callbacks is nonzero, so toIndex does not
                    // throw here.
                    int idx = StateIndex.toIndex(entry.state);

                    // Decide if this Activity counts
                    boolean isLastStateValidCount = (
                        (idx == StateIndex.toIndex(StateIndex.STATE_CREATED))
                        || (idx == StateIndex.toIndex(StateIndex.STATE_STARTED))
                        || (idx == StateIndex.toIndex(StateIndex.STATE_RESUMED))
                    );

                    // Otherwise it counts only if it was resumed more often than paused
                    int counted = 1;
                    // Created, started and resumed activities always count. A paused or stopped
                    // one counts only while its resumes outnumber its pauses, e.g. 2 resumes
                    // against 1 pause.
                    if (!isLastStateValidCount)
                    {
                        if (entry.stateCounts[1] <= entry.stateCounts[0])
                        {
                            counted = 0;
                        }
                    }

                    // Remember the task of the last counted one (no sorting needed)
                    if (counted > 0)
                        currentTaskId = entry.taskId;
                    // This counts activities, not distinct tasks.
                    activeActivities += counted;
                }
            }
        }

        // Count the real state
        int curState = (activeActivities > 0) ? StateIndex.STATE_RESUMED
                                         : StateIndex.STATE_PAUSED;

        // The native layer is told only on a change, with index 2 for resumed and 3 for paused.
        // state is updated even when no library is loaded, so that change is not reported later.
        if (null != NativeLibHolder.nativeLib && state != curState)
            NativeLibHolder.nativeLib.onStateChanged(currentTaskId, StateIndex.toIndex(curState));
        state = curState;
    }

    /**
     * Tracks the given Activity by its lifecycle state and marks the current time to evaluate it later.
     *
     * @param activity The Activity instance whose state is being tracked.
     * @param state The current lifecycle state to track (e.g., resumed, paused).
     */
    public void track(Activity activity, int state)
    {
        int taskID = activity.getTaskId();
        // Within a task, activities are keyed by hashCode.
        int hashCode = activity.hashCode();
        synchronized(activitiesByTask)
        {
            // Destroying removes the activity but keeps its task map, even when it is empty.
            // Destroying an untracked activity does nothing.
            if (state == StateIndex.STATE_DESTROYED)
            {
                HashMap activitiesInTask = (HashMap)activitiesByTask.get(taskID);
                if (activitiesInTask != null)
                    activitiesInTask.remove(hashCode);
            }
            else if (!activitiesByTask.containsKey(taskID))
            {
                HashMap activitiesInTask = new HashMap();
                ActivityEntry entry = new ActivityEntry(activity, state);
                activitiesInTask.put(hashCode, entry);
                activitiesByTask.put(taskID, activitiesInTask);
            }
            else
            {
                // Find in the HashMap for the same Task
                HashMap activitiesInTask = (HashMap)activitiesByTask.get(taskID);
                if (activitiesInTask != null)
                {
                    if (!activitiesInTask.containsKey(hashCode))
                    {
                        ActivityEntry entry = new ActivityEntry(activity, state);
                        activitiesInTask.put(hashCode, entry);
                    }
                    else
                    {
                        ActivityEntry entry = (ActivityEntry)activitiesInTask.get(hashCode);
                        if (entry != null)
                            entry.setState(state);
                    }
                }
            }
        }
        long now = System.currentTimeMillis();
        // Without a provider context, state is still recorded but no evaluation happens.
        if (null == MAGTInitProvider.context)
            return;

        switch(state)
        {
            case StateIndex.STATE_CREATED:
                break;
            case StateIndex.STATE_STARTED:
                break;
            case StateIndex.STATE_RESUMED:
                // Resume evaluates at once. A timer left from an earlier pause still fires later
                // and evaluates again.
                idleUntil = now;
                evaluate();
                break;
            case StateIndex.STATE_PAUSED:
                // The grace period keeps a pause that is quickly followed by a resume from being
                // reported as PAUSED. Each pause schedules its own task on a shared Timer.
                idleUntil = now + IDLE_GRACE_PERIOD_MS;
                idleTimer.schedule(new IdleCheckTask(this), IDLE_GRACE_PERIOD_MS);
                break;
            case StateIndex.STATE_STOPPED:
                break;
            default:
                break;
        }
    }

    /**
     * Called when an Activity is resumed. Tracks the Activity and records the native thread ID.
     *
     * @param activity The Activity that was resumed.
     */
    @Override
    public void onActivityResumed(Activity activity)
    {
        // Check task by Activity
        track(activity, StateIndex.STATE_RESUMED);

        // -1 stands for "no native library". 0 in resumedThreadId means nothing recorded yet.
        int nowThreadId = -1;
        NativeLibImpl lib = NativeLibHolder.nativeLib;
        if (lib != null)
            nowThreadId = lib.getThreadId();
        if ((resumedThreadId != 0) && (resumedThreadId == nowThreadId))
        {
            return;
        }
        resumedThreadId = nowThreadId;
    }

    /**
     * Called when an Activity is created.
     *
     * @param activity The Activity that was created.
     * @param savedInstanceState The Bundle containing previously saved state, if any
     *                           (ignored in this implementation).
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        track(activity, StateIndex.STATE_CREATED);
    }

    /**
     * Called when an Activity is destroyed. Removes the Activity from tracking.
     *
     * @param activity The Activity being destroyed.
     */
    @Override
    public void onActivityDestroyed(Activity activity)
    {
        track(activity, StateIndex.STATE_DESTROYED);
    }

    /**
     * Called when an Activity's state is saved. This implementation does not perform any
     * action in this callback.
     *
     * @param activity The Activity whose state is being saved.
     * @param outState The Bundle where the state is being saved (ignored).
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    /**
     * Called when an Activity is about to pause. Updates internal state to reflect that
     * the Activity is paused and schedules a delayed re-evaluation.
     *
     * @param activity The Activity that is pausing.
     */
    @Override
    public void onActivityPaused(Activity activity)
    {
        track(activity, StateIndex.STATE_PAUSED);
    }

    /**
     * Called when an Activity is about to start. Updates the tracked state.
     *
     * @param activity The Activity that is starting.
     */
    @Override
    public void onActivityStarted(Activity activity)
    {
        track(activity, StateIndex.STATE_STARTED);
    }

    /**
     * Called when an Activity is about to stop. Updates the tracked state.
     *
     * @param activity The Activity that is stopping.
     */
    @Override
    public void onActivityStopped(Activity activity)
    {
        track(activity, StateIndex.STATE_STOPPED);
    }
}
