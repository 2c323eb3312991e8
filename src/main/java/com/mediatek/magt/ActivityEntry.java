package com.mediatek.magt;

import android.app.Activity;

/**
 * Represents the tracked state of a single Activity.
 * Holds the current state and counters of selected lifecycle states.
 */
public final class ActivityEntry
{
    public final int taskId;
    public int state;

    // State counters [paused, resumed, destroyed].
    public final int[] stateCounts = { 0, 0, 0 };

    /**
     * Create a new entry for the given Activity.
     *
     * @param activity that is being monitored
     * @param initialState activity state at creation (typically STATE_CREATED)
     */
    public ActivityEntry(Activity activity, int initialState)
    {
        taskId = activity.getTaskId();
        state = initialState;

        // Init the state counters
        stateCounts[2] = 0;
        stateCounts[1] = 0;
        stateCounts[0] = 0;

        // setState runs once at construction, so an entry created as resumed or paused starts with
        // that counter at 1.
        setState(initialState);
    }

    /**
     * Update the current state of this activity and increment the corresponding
     * counter used for state detection.
     *
     * @param newState the new lifecycle state
     */
    public void setState(int newState)
    {
        state = newState;

        // Only resumed (index 1), paused (index 0) and destroyed (index 2) are counted.
        // ActivityTracker compares the resumed count against the paused count.
        switch(state)
        {
            case StateIndex.STATE_CREATED:
                break;
            case StateIndex.STATE_STARTED:
                break;
            case StateIndex.STATE_RESUMED:
                ++stateCounts[1];
                break;
            case StateIndex.STATE_PAUSED:
                ++stateCounts[0];
                break;
            case StateIndex.STATE_STOPPED:
                break;
            case StateIndex.STATE_DESTROYED:
                ++stateCounts[2];
                break;
            default:
                break;
        }
    }
}
