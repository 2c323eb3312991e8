/*
 * Polls the system audio mode on the given handler's thread. Whenever the mode differs from the
 * last reading, it reports a "gsdk_call_mode" event with the new and previous modes. The
 * constructor schedules the first run one period later, and each run schedules the next, so
 * polling continues at whatever period setPeriod last set.
 */
package com.valneria.gpm.gem.core.call;

import android.app.Application;
import android.media.AudioManager;
import android.os.Handler;

import com.valneria.gpm.gem.base.report.GemReportHelper;
import com.valneria.gpm.gem.base.utils.CollectionCompat;
import com.valneria.gpm.utils.ApplicationProvider;

import java.util.Map;

/**
 * Checks the audio mode on the worker every period and reports "gsdk_call_mode" when it changes,
 * e.g. when a phone or voice call starts during the game.
 */
public class CallRecorder implements Runnable {
    private final Handler handler;
    private final GemReportHelper reportHelper;
    private volatile long period;
    /**
     * MODE_INVALID marks that nothing has been read yet, so the first successful poll only records
     * a baseline and reports nothing.
     */
    private int lastMode = AudioManager.MODE_INVALID;

    public CallRecorder(Handler handler, GemReportHelper reportHelper, long period) {
        this.handler = handler;
        this.reportHelper = reportHelper;
        this.period = period;
        if (handler != null) {
            // With a null handler, no polling is ever scheduled.
            handler.postDelayed(this, period);
        }
    }

    public void setPeriod(long period) {
        // Zero or negative periods are ignored. A new period takes effect at the next reschedule.
        if (period > 0) {
            this.period = period;
        }
    }

    @Override
    public void run() {
        Application app = ApplicationProvider.getApplication(null);
        AudioManager am = app == null ? null : (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        if (am != null) {
            int mode = am.getMode();
            // For example, a change from 0 to 2 reports mode=2 and last_mode=0.
            if (mode != lastMode && lastMode != AudioManager.MODE_INVALID && reportHelper != null) {
                Map<String, String> params = CollectionCompat.newHashMap(2);
                params.put("mode", String.valueOf(mode));
                params.put("last_mode", String.valueOf(lastMode));
                reportHelper.reportEvent("gsdk_call_mode", params);
            }
            // Updated even when nothing is reported, so the next comparison uses the latest mode.
            lastMode = mode;
        }
        // Rescheduled even when no AudioManager could be obtained, so polling carries on.
        handler.postDelayed(this, period);
    }
}
