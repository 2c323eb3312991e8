/*
 * Subclasses supply probeDelay, and measure returns its result after passing the same value to the
 * current listener.
 */
package com.valneria.gpm.gem.core.speed;

import java.net.InetAddress;

abstract class SpeedProbe implements SpeedMeasurer
{
    protected abstract short probeDelay(InetAddress addr, int port, int timeoutMillis);

    /**
     * Monotonic milliseconds from nanoTime, unaffected by wall-clock changes.
     */
    protected long nowMillis(){ return System.nanoTime() / 1000000L; }

    private SpeedListener listener;

    @Override
    public short measure(InetAddress addr, int port, int timeoutMillis) {
        short delay = probeDelay(addr, port, timeoutMillis);
        // Read once, so the null check and the call use the same listener.
        SpeedListener current = listener;
        if (current != null) {
            current.onDelay(delay);
        }
        return delay;
    }

    @Override
    public void setListener(SpeedListener listener) { this.listener = listener; }
}
