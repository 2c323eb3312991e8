package com.mediatek.magt;

import java.util.TimerTask;

/** Runs the tracker's evaluation once the grace period after a pause is over. */
public final class IdleCheckTask extends TimerTask
{
    public final ActivityTracker tracker;

    public IdleCheckTask(ActivityTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void run()
    {
        tracker.evaluate();
    }
}
