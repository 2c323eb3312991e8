/*
 * Periodic timer task that turns performance reports from MAGTService into a workload advice code
 * and sends it to a callback or to the native library. Each run increments timeStep, fetches the
 * report, grades thermal state from a cached thermal index, and detects CPU or GPU boundness from
 * the report or from flag bits in the fetch result. Every 10 steps it samples average power into a
 * three-entry history, and every 30 steps it compares the mean with a thermally scaled power
 * target to pick advice 0, 4 or 5. A failed query stops the timer and leaves a negative code in
 * advice.
 */
package com.mediatek.magt;

import android.util.Log;

import com.mediatek.magt.impl.NativeLibImpl;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public final class LoadingJudgement extends TimerTask {

    public final MAGTService service;

    /**
     * Tick counter that resets to 0 at each 30-step evaluation, or is forced to 30 when leaving
     * bound mode so that the evaluation runs on the same tick.
     */
    public int timeStep = 0;
    public boolean cgBoundMode = false;
    /**
     * 1 when the CPU side is bound, 2 for the GPU side, 3 for both and 0 for neither; while it is
     * above 0, it is delivered as advice on each tick that is not a 30-step mark.
     */
    public int cgBoundAware = 0;

    /**
     * run holds this monitor for the whole update, so other code that synchronizes on it never
     * sees advice and the report half-updated.
     */
    public final Object lock = new Object();
    /**
     * -1 before the first tick, a negative status after a failed query, 1 to 3 while bound, and
     * otherwise 0, 4 or 5 from the power check.
     */
    public int advice = -1;
    /**
     * Holds up to three power samples taken one per 10 steps, so the 30-step mean covers about one
     * cycle.
     */
    public final LinkedList<Integer> avgPowerHistory = new LinkedList<Integer>();

    public final SystemIndex systemIndex = new SystemIndex();
    public final SystemIndex advicePowerIndex = new SystemIndex();
    public final SystemIndex loadingIndex = new SystemIndex();
    /**
     * Power band set at each 30-step evaluation and kept until the next one.
     */
    public int advicePowerUpper = 0;
    public int advicePowerLower = 0;

    public final PerfReport perfReport = new PerfReport();

    /**
     * Set by the constructor, so each new LoadingJudgement replaces the previous one here.
     */
    public static LoadingJudgement instance;

    /**
     * Filled by getPerfReportIndices, which is asked for three entries even though the array holds
     * five.
     */
    public final SystemIndex[] systemIndices = new SystemIndex[5];

    public MAGTServiceAPI.WorkloadAdviceCallback adviceCallback = null;

    /**
     * Buffer that ExportData fills from perfReport when no callback is set; it is then passed to
     * the native library.
     */
    public final int[] adviceData = new int[14];

    public LoadingJudgement(MAGTService service) {
        this.service = service;
        LoadingJudgement.instance = this;
        // An id of -1 marks the thermal index as not loaded, which forces a query on the first
        // tick.
        this.loadingIndex.id = -1;
    }

    @Override
    public final void run() {
        synchronized (lock) {
            updateAdvice();
        }
    }

    /**
     * Cancels this task and the service's poll timer and clears that reference, so no more ticks
     * are scheduled. A second call finds pollTimer null and only cancels the task again.
     */
    public final void stop() {
        cancel();
        MAGTService service = this.service;
        if (service != null) {
            Log.d("MAGTServiceClient", "cancel timertask");
            Timer timer = service.pollTimer;
            if (timer != null) {
                timer.cancel();
            }
            service.pollTimer = null;
        }
    }

    /**
     * Runs one tick, and the caller must hold lock, as run does. It returns early without
     * notifying when a query fails, at a 30-step mark while bound, or between marks while not
     * bound.
     */
    public final void updateAdvice() {
        timeStep++;

        final PerfReport perfReport = this.perfReport;
        int systemIndexRet = -6;
        final SystemIndex[] systemIndices = this.systemIndices;
        if (service == null) {
            Log.e(
                    "MAGTLoadingJudgement",
                    "MAGTService is null, getPerfReport Fail, cancel timer");
            stop();
        } else {
            // A negative result is an error. Otherwise bits 0x4000 and 0x8000 of the result set
            // cgBoundAware to 1 and 2 below, matching the cpuState and gpuState checks used in
            // bound mode.
            systemIndexRet = service.getPerfReportIndices(perfReport, systemIndices, 3);
            if (systemIndexRet < 0) {
                Log.e(
                        "MAGTLoadingJudgement",
                        String.format(
                                "getPerfReport ret = %d, cancel timer",
                                systemIndexRet
                        )
                );
                stop();
            } else if (perfReport.powerState == 1 || perfReport.powerState == 100) {
                // The loading index is re-queried every 10 steps or while it is still unset
                boolean updateLoadingIndex = loadingIndex.id >= 0
                        && timeStep % 10 != 1
                        || service.querySystemIndex(402, 0,
                        loadingIndex) >= 0;
                // When the query fails, thermalState and thermalBudget keep their previous values.
                if (updateLoadingIndex) {
                    perfReport.thermalBudget = loadingIndex.extra - perfReport.thermalTemp;
                    // With value 40 and extra 50, a temperature of 52 gives state 4 and budget -2.
                    // A temperature of 45 gives 3, 36 gives 2 because the midpoint (30+40)/2 is
                    // 35, 31 gives 1 and 25 gives 0.
                    if (perfReport.thermalTemp >= loadingIndex.value) {
                        if (perfReport.thermalTemp >= loadingIndex.extra) {
                            perfReport.thermalState = 4;
                        } else {
                            perfReport.thermalState = 3;
                        }
                    } else if (perfReport.thermalTemp >= (30 + loadingIndex.value) / 2) {
                        perfReport.thermalState = 2;
                    } else if (perfReport.thermalTemp >= 30) {
                        perfReport.thermalState = 1;
                    } else {
                        perfReport.thermalState = 0;
                    }
                }
            }
        }
        // Covers both a missing service and a failed fetch: the error code becomes the advice and
        // nothing is delivered.
        if (systemIndexRet < 0) {
            advice = systemIndexRet;
            return;
        }
        // While bound, boundness comes from the report levels rather than the fetch flags, and
        // each side needs a state above 2 and a level of at least 95.
        if (this.cgBoundMode) {
            boolean cbound_ui = perfReport.cpuState > 2
                    && perfReport.cpuLevel >= 95;
            boolean cbound_robot = perfReport.gpuState > 2
                    && perfReport.gpuLevel >= 95;
            if (cbound_ui && cbound_robot) {
                cgBoundAware = 3;
            } else if (cbound_ui) {
                cgBoundAware = 1;
            } else if (cbound_robot) {
                cgBoundAware = 2;
            } else {
                cgBoundAware = 0;
            }

            // On leaving bound mode, setting timeStep to 30 makes this same tick take a power
            // sample, since 30 is a multiple of 10, and run the full 30-step evaluation.
            if (cgBoundAware <= 0) {
                cgBoundMode = false;
                timeStep = 30;
            } else {
                advice = cgBoundAware;
            }
        } else {
            if ((systemIndexRet & 0x4000) == 0x4000
                    && (systemIndexRet & 0x8000) == 0x8000) {
                cgBoundAware = 3;
            } else if ((systemIndexRet & 0x4000) == 0x4000) {
                cgBoundAware = 1;
            } else if ((systemIndexRet & 0x8000) == 0x8000) {
                cgBoundAware = 2;
            } else {
                cgBoundAware = 0;
            }
            // Entering bound mode sets advice but leaves timeStep unchanged.
            if (cgBoundAware > 0) {
                cgBoundMode = true;
                advice = cgBoundAware;
            }
        }

        int advicePrepareRet = 0;
        // Because timeStep resets at 30, samples are taken at steps 10, 20 and 30 of each cycle.
        if (timeStep % 10 == 0) {
            if (service == null) {
                advicePrepareRet = -6;
                Log.e("MAGTLoadingJudgement", "MAGTService is null, queryAvgPower Fail, cancel timer");
                stop();
            } else {
                advicePrepareRet = service.querySystemIndex(
                        303, 0, systemIndex);
                if (advicePrepareRet < 0) {
                    Object[] args = new Object[] { advicePrepareRet };
                    Log.e("MAGTLoadingJudgement", String.format("querySystemIndex ret = %d, cancel timer",
                            args));
                    stop();
                } else {
                    // The history stores -systemIndex.value. A positive value gives a negative
                    // value, which the check below returns as advice without stopping the timer.
                    advicePrepareRet = -systemIndex.value;
                }
            }
            if (advicePrepareRet >= 0) {
                avgPowerHistory.offer(advicePrepareRet);
                // Drops the oldest sample so that at most three remain.
                if (avgPowerHistory.size() > 3) {
                    avgPowerHistory.poll();
                }

                advicePrepareRet = 0;
            }

            // Ends the tick with the negative code as advice, which skips both the evaluation and
            // delivery.
            if (advicePrepareRet < 0) {
                advice = advicePrepareRet;
                return;
            }
        }
        if (this.timeStep >= 30) {
            this.timeStep = 0;
            // If still bound at the 30-step mark, the counter restarts but no power advice is
            // computed or delivered on this tick.
            if (this.cgBoundAware != 0) {
                return;
            }

            final SystemIndex advicePowerIndex = this.advicePowerIndex;
            int index = -6;
            if (service == null) {
                Log.e("MAGTLoadingJudgement",
                        "MAGTService is null, queryAdvicePower Fail, cancel timer");
                stop();
            } else {
                index = service.querySystemIndex(
                        307, 0, advicePowerIndex);
                if (index < 0) {
                    Object[] args = new Object[] { Integer.valueOf(index) };
                    Log.e("MAGTLoadingJudgement", String.format(
                            "queryAdvicePower ret = %d, cancel timer", args));
                    stop();
                } else {
                    // Moves the target between extra and value as thermalState rises. With extra
                    // 3000 and value 1500, state 1 gives (6000+1500)/3 = 2500 and state 2 gives
                    // (3000+3000)/3 = 2000, and states 3 and above use value.
                    switch (perfReport.thermalState) {
                        case 0:
                            index = advicePowerIndex.extra;
                            break;
                        case 1:
                            index = (advicePowerIndex.extra * 2 + advicePowerIndex.value) / 3;
                            break;
                        case 2:
                            index = (advicePowerIndex.value * 2 + advicePowerIndex.extra) / 3;
                            break;
                        default:
                            index = advicePowerIndex.value;
                            break;
                    }
                }
            }

            // Calculate the average power
            int avgPower = 0;
            double upperBoundRatio;
            double lowerBoundRatio;
            // A negative index from a missing service or a failed query skips this block, becomes
            // the advice as it is, and is still delivered below.
            if (index >= 0) {
                if (!avgPowerHistory.isEmpty()) {
                    for (Integer iter : avgPowerHistory) {
                        avgPower += iter;
                    }
                    // Integer mean that stays 0 when the history is empty.
                    avgPower = avgPower / avgPowerHistory.size();
                }

                // Higher thermal states narrow the band and move it down relative to the target.
                switch (perfReport.thermalState) {
                    case 0:
                        upperBoundRatio = 1.15;
                        lowerBoundRatio = 0.95;
                        break;
                    case 1:
                        upperBoundRatio = 1.10;
                        lowerBoundRatio = 0.90;
                        break;
                    case 2:
                        upperBoundRatio = 1.05;
                        lowerBoundRatio = 0.85;
                        break;
                    default:
                        upperBoundRatio = 1.0;
                        lowerBoundRatio = 0.8;
                        break;
                }

                // With a target of 2000 in state 2, the band is 1700 to 2100, so a mean of 2200
                // gives advice 4, 1600 gives 5 and 1800 gives 0.
                advicePowerUpper = (int) (index * upperBoundRatio);
                advicePowerLower = (int) (index * lowerBoundRatio);

                if (MAGTService.debugLog) {
                    Object[] args = new Object[] {
                            perfReport.thermalState,
                            avgPower,
                            advicePowerLower,
                            advicePowerUpper
                    };
                    Log.d("MAGTLoadingJudgement",
                            String.format(
                                    "Thermal Status = %d, AvgPower = %d, AdvicePowerLowerBound = %d, AdvicePowerUpperBound = %d",
                                    args));
                }

                // A zero mean, including one from an empty history, gives 0 whatever the band.
                if (avgPower == 0) {
                    index = 0;
                } else if (avgPower > advicePowerUpper) {
                    index = 4;
                } else if (avgPower < advicePowerLower) {
                    index = 5;
                } else {
                    index = 0;
                }
            }

            this.advice = index;
        } else {
            // Between 30-step marks, advice is delivered only while bound.
            if (this.cgBoundAware <= 0) {
                return;
            }
        }

        int advice = this.advice;
        MAGTServiceAPI.WorkloadAdviceCallback adviceCallback = this.adviceCallback;
        // A registered callback takes precedence, and the native path runs only when none is set.
        if (adviceCallback != null) {
            adviceCallback.onWorkloadAdvice(advice, perfReport);
        } else {
            // adviceData is refilled from perfReport before each native notification.
            MAGTDataExchange.Instance.ExportData(perfReport, 4, adviceData, 0, 1);
            NativeLibImpl nativeLib = NativeLibHolder.nativeLib;
            if (nativeLib != null) {
                nativeLib.onAdviceChanged(advice, adviceData);
            }
        }

        if (MAGTService.debugLog) {
            Object[] args = new Object[] {
                    timeStep,
                    cgBoundAware,
                    advice
            };
            Log.d("MAGTLoadingJudgement",
                    String.format(
                            "[Workload Advice] Time Step = %d, CGBoundAware = %d, Workload Advice = %d",
                            args));
        }
    }
}
