package com.mediatek.magt;

/**
 * The game-facing calls of the client, routed to the service client that passed the init
 * (MAGTInitProvider.service) through its method codes. Before a successful init there is none:
 * options answer -6 and are not set.
 */
public final class MAGTServiceAPI
{
    /** Receives the workload advice and the report it came from (LoadingJudgement). */
    public interface WorkloadAdviceCallback
    {
        void onWorkloadAdvice(int advice, PerfReport report);
    }

    public static int debugMode = 0;

    public static int getOption(int key)
    {
        MAGTService service = MAGTInitProvider.service;
        return service == null ? -6 : service.CallIntMethod(116, new int[]{ key }, new long[0]);
    }

    public static void setOption(int key, int value)
    {
        MAGTService service = MAGTInitProvider.service;
        if (service != null)
            service.CallIntMethod(115, new int[]{ key, value }, new long[0]);
    }

    /** The debug bits synced from the service (1 log, 2 trace). */
    public static void setDebugMode(int mode)
    {
        debugMode = mode;
    }

    private MAGTServiceAPI() {}
}
