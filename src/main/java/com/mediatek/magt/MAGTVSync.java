package com.mediatek.magt;

import android.view.Choreographer;

/**
 * Choreographer callbacks of the vsync pacing: each display vsync advances the frame state of the
 * manager and posts the callback again while it runs.
 */
public final class MAGTVSync
{
    /** Counts the vsync at frameTimeNanos and sets the next four paced vsyncs from it. */
    public static void onVsync(VsyncManager manager, VsyncFrame frame, long frameTimeNanos)
    {
        synchronized (manager.lock)
        {
            if (frame == null)
                return;
            long period = (manager.refreshRate > 0.0f) ? (long)(1e9 / manager.refreshRate) : 0L;
            frame.vsyncPeriod = period;
            frame.lastVsyncTime = frameTimeNanos;
            int steps = frame.steps;
            if ((steps < 1) || (period == 0L))
            {
                frame.phase = -1;
                return;
            }
            frame.phase = frame.counter % steps;
            frame.counter++;
            frame.frameTime = period * steps;
            long next = frameTimeNanos + ((steps - frame.phase) % steps) * period;
            frame.vsync0 = next;
            frame.vsync1 = next + frame.frameTime;
            frame.vsync2 = next + frame.frameTime * 2;
            frame.vsync3 = next + frame.frameTime * 3;
            if (frame.startTime == 0L)
                frame.startTime = next;
        }
        new VsyncPoster(manager).run();
    }

    /** API 33 and later. */
    public static final class VsyncCallbackV2 implements Choreographer.VsyncCallback
    {
        public final VsyncManager manager;

        public VsyncCallbackV2(VsyncManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void onVsync(Choreographer.FrameData data)
        {
            MAGTVSync.onVsync(manager, manager.stateV2, data.getFrameTimeNanos());
        }
    }

    /** Below API 33. */
    public static final class VsyncCallback implements Choreographer.FrameCallback
    {
        public final VsyncManager manager;

        public VsyncCallback(VsyncManager manager)
        {
            this.manager = manager;
        }

        @Override
        public void doFrame(long frameTimeNanos)
        {
            MAGTVSync.onVsync(manager, manager.stateLegacy, frameTimeNanos);
        }
    }

    private MAGTVSync() {}
}
