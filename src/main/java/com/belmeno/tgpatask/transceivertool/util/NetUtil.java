package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Name lookups, address checks and the UDP probe. */
public final class NetUtil {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private NetUtil() {
    }

    /** The host's addresses by the system resolver; empty when it can't be resolved. */
    public static ArrayList<String> getIPByLocalDns(String host) {
        ArrayList<String> ips = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                ips.add(address.getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "resolve " + host + " failed: " + e);
        }
        return ips;
    }

    public static boolean isIPv4(String s) {
        return s != null && IPV4.matcher(s).matches();
    }

    /** Hex text ("0a1B...") to bytes; an odd last digit is dropped, a non-hex digit fails. */
    public static byte[] generateBytesFromString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Sends count datagrams of content to ip:port, one every intervalMs, each waiting up to
     * timeoutMs for its reply. One entry per datagram, in order.
     */
    public static List<NetworkData> sendUDPClient(String ip, int port, int count, String content, int timeoutMs, int intervalMs) {
        List<NetworkData> list = new ArrayList<>();
        byte[] payload = content.getBytes(StandardCharsets.UTF_8);
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            InetSocketAddress target = new InetSocketAddress(ip, port);
            byte[] buffer = new byte[65507];
            for (int i = 0; i < count; i++) {
                NetworkData data = new NetworkData();
                list.add(data);
                try {
                    Thread.sleep(intervalMs);
                    long start = System.nanoTime();
                    socket.send(new DatagramPacket(payload, payload.length, target));
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    socket.receive(reply);
                    data.mRTT = (int) ((System.nanoTime() - start) / 1000000);
                    data.mRawContent = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
                    data.mResult = true;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (SocketTimeoutException e) {
                    // Its reply may still come, so the next datagram goes from a new socket.
                    LogUtil.i(ConfigConsts.LOG_TAG, "udp probe " + i + ": " + e);
                    socket.close();
                    socket = new DatagramSocket();
                    socket.setSoTimeout(timeoutMs);
                } catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG, "udp probe " + i + ": " + e);
                }
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "udp socket: " + e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return list;
    }
}
