/*
 * Immutable record of one login step on a tunnel, stamped with the time elapsed since that
 * tunnel's previous step.
 */
package com.valneria.gpm.gem.core.login;

import android.os.SystemClock;

import java.util.HashMap;

final class LoginEvent {
    public final String tunnel;
    public final int stage;
    public final boolean succeeded;
    public final boolean finished;
    public final long delayFromLastStage;
    public final String extraMsg;
    public final boolean nextStageNeedAuthorize;
    /**
     * Uptime in milliseconds since boot at which the last event was built for each tunnel, shared
     * by all instances.
     */
    private static HashMap<String, Long>  uptimeMillisMap= new HashMap<>();

    static void reset(){}

    LoginEvent(String tunnel,int stage, boolean succeeded, boolean finished, String extraMsg, boolean stageNeedAuthorize) {
        this.tunnel = tunnel;
        long uptimeMillis = SystemClock.uptimeMillis();
        // With no earlier event for the tunnel the baseline is 0, so the first delay is the full
        // uptime; otherwise, e.g. last 5000 and now 5300, the delay is 300.
        Long lastStageUptimeMillis = uptimeMillisMap.get(tunnel) == null ? 0 : uptimeMillisMap.get(tunnel);
        this.stage = stage;
        this.succeeded = succeeded;
        this.finished = finished;
        this.delayFromLastStage = uptimeMillis - lastStageUptimeMillis;
        this.extraMsg = extraMsg;
        this.nextStageNeedAuthorize = stageNeedAuthorize;
        uptimeMillisMap.put(tunnel,uptimeMillis);
    }

    /**
     * A failed or finished step triggers a report, while a successful unfinished step stays
     * pending.
     */
    boolean shouldReport() {
        return !this.succeeded || this.finished;
    }

    @Override
    public String toString() {
        return "LoginEvent{stage=" + this.stage + ", succeeded=" + this.succeeded + ", finished=" + this.finished + ", delayFromLastStage=" + this.delayFromLastStage + ", extraMsg='" + this.extraMsg + '\'' + ", nextStageNeedAuthorize=" + this.nextStageNeedAuthorize + '}';
    }
}
