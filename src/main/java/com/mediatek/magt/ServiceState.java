package com.mediatek.magt;

import java.util.HashMap;
import java.util.Map;

/**
 * What the client handed the service, kept so that synchronize() can hand it again after the
 * service died: the init, the game configs, the critical threads, the started features.
 */
public final class ServiceState
{
    public boolean initialized = false;
    public boolean serviceLost = false;
    public MAGTService service = null;
    public SystemInit initData = null;
    public int version = 0;
    public int code = 0;
    public int targetFps = 0;
    public int features = 0;

    public boolean hasGameConfigs = false;
    public GameConfig[] gameConfigs = null;
    public int gameConfigCount = 0;

    public boolean hasThreadLoads = false;
    public ThreadLoad[] threadLoads = null;
    public int threadLoadCount = 0;
    public final Map<Integer, ThreadLoad> threadLoadMap = new HashMap<>();

    public final Map<Integer, String> configData = new HashMap<>();

    /** A call failed remotely: once initialized, the service counts as lost. */
    public void onRemoteError()
    {
        if (initialized)
            serviceLost = true;
    }

    /** Only an init the service answered 0 (result) is in force and counts as initialized. */
    public void save(MAGTService service, MAGTInitCache init, int version, int code, int targetFps, int result)
    {
        this.service = service;
        this.initData = init;
        this.version = version;
        this.code = code;
        this.targetFps = targetFps;
        this.initialized = result == 0;
        this.serviceLost = false;
    }

    public void saveThreadLoads(ThreadLoad[] loads, int count)
    {
        threadLoads = loads;
        threadLoadCount = count;
        hasThreadLoads = true;
        for (int i = 0; (i < count) && (i < loads.length); ++i)
        {
            ThreadLoad copy = new ThreadLoad();
            copy.tid = loads[i].tid;
            copy.group = loads[i].group;
            copy.priority = loads[i].priority;
            copy.type = loads[i].type;
            threadLoadMap.put(copy.tid, copy);
        }
    }
}
