/*
 * Contract for probing an address's delay, notifying a listener and releasing resources.
 */
package com.valneria.gpm.gem.core.speed;

import java.net.InetAddress;

interface SpeedMeasurer {
    short measure(InetAddress addr, int port, int timeoutMillis);
    void setListener(SpeedListener listener);
    void release();
}
