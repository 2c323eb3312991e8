package com.valneria.gpm.wifi;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 不断向目标address， port7发送数据来激活网络的工作
 * 更新arp缓存表
 */
public class ScanHostsRunnable implements Runnable {
    private int firstAddress;
    private int lastAddress;

    public ScanHostsRunnable(int firstAddress, int lastAddress) {
        this.firstAddress = firstAddress;
        this.lastAddress = lastAddress;
    }

    @Override
    public void run() {
        // Each address gets a TCP connect to port 7 so the kernel has to resolve it and add it to
        // the ARP table. Whether the connection succeeds is ignored.
        for (int address = firstAddress; address <= lastAddress; address++) {
            Socket sock = new Socket();
            try {
                sock.setTcpNoDelay(true);
                byte[] bytesAddress = BigInteger.valueOf(address).toByteArray();
                InetSocketAddress inetSocketAddress = new InetSocketAddress(InetAddress.getByAddress(bytesAddress), 7);
                sock.connect(inetSocketAddress, 300);
            } catch (IOException e) {
                // Do nothing with it. It's ok if the IP does not exist.
            } finally {
                try {
                    // Closed in finally so a refused or timed-out attempt still releases its
                    // socket.
                    sock.close();
                } catch (IOException e) {
                    // The socket could not be closed. Do nothing
                }
            }

            // 准备向下一个address， port7发送信息
        }
    }
}
