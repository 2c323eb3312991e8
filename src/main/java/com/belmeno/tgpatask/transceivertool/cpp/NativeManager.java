package com.belmeno.tgpatask.transceivertool.cpp;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

/**
 * The native probes (raw-socket tracert and ping) of libenqnet. Where the library can't be
 * loaded, each call answers NO_LIBRARY instead.
 */
public class NativeManager {
    public static final String NO_LIBRARY = "error: native library enqnet not loaded";
    private static final NativeManager INSTANCE = new NativeManager();
    private static final boolean LOADED = load();

    private static boolean load() {
        try {
            System.loadLibrary("enqnet");
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "native library enqnet: " + e);
            return false;
        }
    }

    public static NativeManager getInstance() {
        return INSTANCE;
    }

    public boolean isLoaded() {
        return LOADED;
    }

    /** Hops to addr, from ttlStart to maxHops, count probes each, as "ttl ip rtt;..." text. */
    public String tracert(String addr, byte[] probe, int count, int ttlStart, int waitMsPerProbe, int maxHops) {
        return LOADED ? nativeTracert(addr, probe, count, ttlStart, waitMsPerProbe, maxHops) : NO_LIBRARY;
    }

    /** count ICMP echoes to ip, one every freqMs, as the round trips in ms. */
    public String ping(String ip, byte[] payload, int count, int freqMs, int timeoutMs) {
        return LOADED ? nativePing(ip, payload, count, freqMs, timeoutMs) : NO_LIBRARY;
    }

    private native String nativeTracert(String addr, byte[] probe, int count, int ttlStart, int waitMsPerProbe, int maxHops);

    private native String nativePing(String ip, byte[] payload, int count, int freqMs, int timeoutMs);
}
