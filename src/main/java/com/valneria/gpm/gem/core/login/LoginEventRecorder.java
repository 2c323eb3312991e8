/*
 * Records login steps per tunnel and turns them into flat string maps for the ReportHints
 * callback. init must run first: it installs the callback and handler and hooks activity-stop
 * events. recordStep buffers each step in the shared EventStore and, when a step fails or
 * finishes, drains the tunnel and reports it with isBack 0. On activity stop, pending tunnels not
 * awaiting authorization are drained on the handler with isBack 1, and per-tunnel extras join the
 * next report.
 */
package com.valneria.gpm.gem.core.login;

import android.app.Activity;
import android.os.Handler;

import com.valneria.gpm.gem.base.lifecycle.ActivityLifecycleCallbacksWrapper;
import com.valneria.gpm.gem.base.lifecycle.ActivityLifecycleDetector;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginEventRecorder {

    private static EventStore eventStore = new EventStore();
    /**
     * Extra report parameters per tunnel, consumed by buildReportMap.
     */
    private static Map extrasByTunnel = new ConcurrentHashMap();

    public static void addExtras(String tunnel,Map extras){
        if(extrasByTunnel==null)
            return;
        // The first map given for a tunnel is stored itself, so later merges and the clear after
        // reporting act on the caller's map.
        Map savedExtras = (Map)extrasByTunnel.get(tunnel);
        if(savedExtras!=null){
            savedExtras.putAll(extras);
        }else{
            extrasByTunnel.put(tunnel,extras);
        }
    }

    public interface ReportHints{
        /**
         * report login event
         */
        public void report(String tunnel,Map params);
    }

    private static ReportHints reportHints = null;

    private static Handler handler = null;

    public static void init(Handler handler,ReportHints hints){
        if(hints==null) throw new IllegalArgumentException("reportHints can not be null");
        LoginEventRecorder.handler = handler;
        reportHints = hints;
        LoginEvent.reset();
        ActivityLifecycleDetector.addCallbacksWrapper(new ActivityLifecycleCallbacksWrapper(){
            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);
                //上报未上报的埋点
                try{
                    // The flush runs on the handler's thread, and any failure to post is
                    // swallowed.
                    LoginEventRecorder.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A copy of the store's keys, since drain removes the tunnel it drains.
                                List<String> tunnels = new ArrayList<String>(eventStore.keys());
                                // When the app leaves the foreground, each pending tunnel whose
                                // last step does not await authorization is flushed with isBack=1.
                                // Tunnels that do await it are skipped.
                                for(String tunnel : tunnels) {
                                    LoginEvent e = eventStore.last(tunnel);
                                    if ((e != null) && !e.nextStageNeedAuthorize) {
                                        List loginEvents = eventStore.drain(tunnel);
                                        reportHints.report(tunnel, buildReportMap(tunnel, loginEvents, true));
                                    }else{
                                        continue;
                                    }
                                }
                            }catch (Throwable t){
                                GPMLogger.logDebugAndroid("CallRecorder onActivityStopped exception: " + t);
                            }

                        }
                    });
                }catch (Throwable t){

                }
            }
        });
    }

    public static void recordStep(String tunnel, int stage, boolean succeeded, boolean finished, String extraMsg, boolean stageNeedAuthorize) {
        if (reportHints == null) {
            throw new IllegalStateException("LoginEventRecorder has not initialized yet");
        }
        // The event is built before it is stored, so the tunnel's timing baseline moves even if
        // storing fails.
        LoginEvent e = new LoginEvent(tunnel,stage, succeeded, finished, extraMsg, stageNeedAuthorize);
        GPMLogger.logDebugAndroid("postStepEvent Record " + e);
        try {
            eventStore.add(tunnel, e);
            if (e.shouldReport()) {
                // Code 3 marks a finished success and code 2 a failure, while code 1 below marks a
                // step held for later.
                if (e.succeeded) {
                    GPMLogger.logWithCode(3, "SetEvent");
                } else {
                    GPMLogger.logWithCode(2, "SetEvent");
                }
                // All held events of the tunnel, this one included, go out in one report.
                List loginEvents = eventStore.takeAll(tunnel);
                reportHints.report(tunnel, buildReportMap(tunnel, loginEvents, false));
            }else{
                GPMLogger.logWithCode(1, "SetEvent");
            }
        } catch (Exception e2) {
            GPMLogger.logErrorException(e2, "Record event failed");
        }
    }

    /**
     * Empty input gives an empty map and leaves extras untouched; otherwise, e.g. stage 1
     * succeeded with msg ok after 120 ms and stage 2 failed with msg x after 40 ms, the map holds
     * isBack=0, s1=true_ok, t1=120, s2=false_x, t2=40.
     */
    private static Map buildReportMap(String tunnel,List loginEvents,boolean backToHome){
        int extraParamSize = 0;
        if(loginEvents.isEmpty()) {
            return Collections.emptyMap();
        }
        if(extrasByTunnel.get(tunnel)!=null)
            extraParamSize = ((Map)extrasByTunnel.get(tunnel)).size();
        // Sized for isBack, two keys per event and the extras.
        Map params = CollectionCompat.newMap(1 + loginEvents.size() * 2 + extraParamSize);
        params.put("isBack", String.valueOf(backToHome?1:0));
        for (LoginEvent e : (List<LoginEvent>) loginEvents) {
            // Events sharing a stage number overwrite earlier ones under the same keys.
            params.put("s" + e.stage, e.succeeded + "_" + e.extraMsg);
            params.put("t" + e.stage, String.valueOf(e.delayFromLastStage));
        }
        Map extraMap = (Map) extrasByTunnel.get(tunnel);
        if(extraMap!=null){
            // Extras go in last, so they override event keys of the same name, and are then
            // cleared so each is sent once.
            params.putAll(extraMap);
            extraMap.clear();
        }
        return params;
    }
}
