/*
 * Measures delay as the time a TCP connect takes to finish, capped at timeoutMillis. The socket is
 * closed on every path, and release has nothing to free.
 */
package com.valneria.gpm.gem.core.speed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

final class TcpConnectProbe extends SpeedProbe
{
    @Override
    public void release() {}

    @Override
    public short probeDelay(InetAddress addr, int port, int timeoutMillis)
    {
        Socket socket = null;
        short delay;
        try {
            socket = new Socket();
            long start = nowMillis();
            socket.connect(new InetSocketAddress(addr, port), timeoutMillis);
            // E.g. with timeout 500, a connect taking 120 ms gives 120, and one measured at 600 ms
            // gives 500.
            delay = (short) Math.min(timeoutMillis, nowMillis() - start);
        } catch (Throwable t) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
            // Any failure, including a connect timeout, closes the socket and returns the timeout
            // value -1.
            return -1;
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
        return delay;
    }
}
