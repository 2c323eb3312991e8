package com.mediatek.magt;

/**
 * The vsync pacing state: the target FPS and the display vsyncs per paced frame (steps), the next
 * four paced vsync times (vsync0..3, ns) and the paced frame time, as the MAGTVSync callbacks set
 * them. optionsPending: the target and the enabled flag are still to be handed to the service.
 */
public final class VsyncFrame
{
    public boolean enabled = false;
    public boolean active = false;
    public int steps = 0;
    public int targetFps = 0;
    public long counter = 0;
    /** Display vsyncs since the last paced one; -1 while not pacing. */
    public long phase = -1;
    public long startTime = 0;
    public long frameTime = 0;
    public long vsync0 = 0;
    public long vsync1 = 0;
    public long vsync2 = 0;
    public long vsync3 = 0;
    /** lastVsyncTime: the last display vsync; vsyncPeriod: its period; timeB..E kept for start(). */
    public long lastVsyncTime = 0;
    public long timeB = 0;
    public long timeC = 0;
    public long timeD = 0;
    public long timeE = 0;
    public long vsyncPeriod = 0;
    public boolean optionsPending = false;
}
