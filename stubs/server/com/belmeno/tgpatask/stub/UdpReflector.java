package com.belmeno.tgpatask.stub;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Local stand-in for the UDP reflector that the network diagnosis probes: on 127.0.0.1, it answers
 * each datagram with the address it came from, "ip:port", after delayMs (the path's latency).
 */
public class UdpReflector implements AutoCloseable {
    private final DatagramSocket socket;
    public final AtomicInteger received = new AtomicInteger();
    public volatile int delayMs = 0;

    public UdpReflector() throws Exception {
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "udp-reflector");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                received.incrementAndGet();
                Thread.sleep(delayMs);
                byte[] answer = (packet.getAddress().getHostAddress() + ":" + packet.getPort()).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (SocketException e) {
                return;
            } catch (Exception e) {
                // a lost answer: the probe times out
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
