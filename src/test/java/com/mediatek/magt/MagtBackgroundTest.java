/*
 * Runs the background parts of MAGTService after an init that the licence check refuses. These are
 * the workload poll task, LoadingJudgement's power advice, the ReportFetcher cache, VsyncManager
 * pacing and ActivityTracker. Each test installs MAGTInitProvider the way the platform would at
 * process start, then calls init with no licence, which returns -8. Readings and reports are set
 * on MagtSystemService.current, and its calls list shows what actually reached the service. Timed
 * checks use await, which polls for at most 80 × 50 ms = 4 s.
 */
package com.mediatek.magt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mediatek.magt.stub.MagtSystemService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The client's background parts from the start, behind the refused licence: workload advice, the
 * local perf cache, vsync pacing, foreground/background tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class MagtBackgroundTest {
    /**
     * A shared static instance, so readings set here are the ones the client reads.
     */
    private final MagtSystemService device = MagtSystemService.current;
    private final MAGTService client = new MAGTService();

    @Before
    public void start() {
        Robolectric.setupContentProvider(MAGTInitProvider.class, "app.game.magtinitprovider");
        // Code 101 is init. The ints are {1, code 0, 60, 0} and the only object is a null licence.
        assertEquals(-8, client.CallObjectMethod(101, new int[]{1, 0, 60, 0}, new Object[]{null}));
    }

    /**
     * Polls every 50 ms for up to 4 s, then asserts once more, so a timeout fails with the
     * condition still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void workloadAdviceReachesTheGamesCallback() throws Exception {
        device.reportResult = 0x4000; // ui bound, and it stays so: 3 frames at 95 %
        device.report.cpuState = 3;
        device.report.cpuLevel = 95;
        BlockingQueue<Integer> advice = new ArrayBlockingQueue<>(100);
        // Starting the service with code 112 is refused. Code 109 with 1 still starts the local
        // poll, and that poll produces advice 1.
        assertEquals(-8, client.CallIntMethod(112, new int[]{0x40}, null));
        assertEquals(0, client.CallIntMethod(109, new int[]{1}, null));
        // The callback is installed after the poll has started. The queue waits up to 5 s for the
        // first advice.
        client.pollTask.adviceCallback = (a, report) -> advice.offer(a);
        assertEquals(Integer.valueOf(1), advice.poll(5, TimeUnit.SECONDS));
        int[] report = new int[14];
        // Code 124 copies the last perf report into the 14-int array and returns 1.
        assertEquals(1, client.CallObjectMethod(124, new int[0], new Object[]{report}));
        assertEquals(0, client.CallIntMethod(109, new int[]{0}, null));
        // Code 109 with 0 stops the poll and clears pollTimer.
        assertEquals(null, client.pollTimer);
    }

    @Test
    public void powerAdviceFollowsTheThermalStateAndTheAveragePower() {
        device.report.powerState = 1;
        device.report.thermalTemp = 95;
        device.setReading(402, 70, 90);
        // The power reading is given as -2000, and the comments below call it 2000, so the task
        // works with its magnitude. Reading 307 holds the lower and upper targets, 1500 and 3000.
        device.setReading(303, -2000, 0);
        device.setReading(307, 1500, 3000);
        LoadingJudgement task = new LoadingJudgement(client);
        List<Integer> advice = new ArrayList<>();
        task.adviceCallback = (a, report) -> advice.add(a);
        // Thirty runs cover three samples, at one sample every ten ticks.
        for (int i = 0; i < 30; i++) task.run();
        // thermal state 4 (95 over the upper 90) targets the lower power 1500; 2000 is above it
        assertEquals(4, task.perfReport.thermalState);
        // Thermal state 4 comes with a budget of -5.
        assertEquals(-5, task.perfReport.thermalBudget);
        // Thirty runs add advice 4 only once, so the callback fires only when the advice changes,
        // as the later lists confirm.
        assertEquals(List.of(4), advice);
        device.setReading(303, -1300, 0);
        for (int i = 0; i < 30; i++) task.run();
        // the last three samples (30 ticks) are all 1300: inside the band 1200..1500
        assertEquals(List.of(4, 0), advice);
        device.report.thermalTemp = 20;
        for (int i = 0; i < 30; i++) task.run();
        assertEquals(0, task.perfReport.thermalState);
        // state 0 targets the upper power 3000: 1300 is below its band
        assertEquals(List.of(4, 0, 5), advice);
        // When the report fails, its error code -6 becomes the advice.
        device.reportResult = -6;
        task.run();
        assertEquals(-6, task.advice);
    }

    @Test
    public void perfCacheIsFilledByItsTimerAndAnswersTheQueries() throws Exception {
        device.setReading(101, 7, 8);
        // This value does not fit in 32 bits, so it can only come back through the 64-bit path.
        device.setReading(1101, 3L << 32, 4);
        device.setReading(1234, 5, 6);
        device.report.frameId = 77;
        ReportFetcher fetcher = new ReportFetcher(client.serviceBinder);
        // The timer runs the task every 10 ms. Each run increments step, and every tenth step does
        // a full refresh.
        fetcher.timer.schedule(fetcher.task, 0L, 10L);
        await(() -> fetcher.task.step > 10);
        // After cancelling, the sleep lets any run already in progress finish. The manual runs
        // then stop the task on a full refresh.
        fetcher.timer.cancel();
        Thread.sleep(50);
        while (fetcher.task.step % 10 != 0) fetcher.task.run(); // end on a full refresh
        fetcher.active = true;
        client.localMonitor = fetcher;
        // Clearing the calls list means the emptiness check later proves that the following
        // queries were answered from the cache.
        device.calls.clear();
        SystemIndex idx = new SystemIndex();
        // Id 101 is answered from the cache with its extra value 8.
        assertEquals(0, client.CallObjectMethod(107, new int[]{101, 0}, new Object[]{idx}));
        assertEquals(8, idx.extra);
        long[] out = new long[6];
        // 1101 is in the hundred of the full fetch (1000) and in the 1100 fetch
        assertEquals(2, client.CallObjectMethod(7, new int[]{1100, 0, 2}, new Object[]{out}));
        // Records are three longs: id, value, extra. So out[4] is the value of the second record,
        // id 1101.
        assertEquals(3L << 32, out[4]);
        int[] group = new int[6];
        // Int records are also three fields: id, value, extra. So group[1] is the value 7 of id
        // 101.
        assertEquals(1, client.CallObjectMethod(6, new int[]{100, 0, 2}, new Object[]{group}));
        assertEquals(7, group[1]);
        int[] report = new int[14];
        client.CallObjectMethod(8, new int[]{0}, new Object[]{report, new int[0]});
        assertEquals(77, report[0]);
        // An id the cache does not hold returns -2 without asking the service.
        assertEquals(-2, client.CallObjectMethod(107, new int[]{555, 0}, new Object[]{idx}));
        assertTrue(device.calls.toString(), device.calls.isEmpty());
        // ids from 1200 on are not cached: asked of the service
        assertEquals(0, client.CallObjectMethod(107, new int[]{1234, 0}, new Object[]{idx}));
        assertEquals("[updateIndex 1234 0]", device.calls.toString());
    }

    @Test
    public void hundredListsAreAppendedAndRewrittenWhole() {
        ReportFetcher fetcher = new ReportFetcher(client.serviceBinder);
        fetcher.timer.cancel();
        SystemIndex64[] e = {new SystemIndex64(), new SystemIndex64()};
        e[0].id = 5;
        e[1].id = 7;
        SystemIndex64[] out = {new SystemIndex64(), new SystemIndex64(), new SystemIndex64()};
        // With a count of 1, only e[0] (id 5) of the two entries is stored.
        ReportFetcher.updateGroups(fetcher, 1000, e, 1, 1);
        ReportFetcher.updateGroups(fetcher, 1100, new SystemIndex64[]{e[1]}, 1, 2);
        assertEquals(2, fetcher.readGroup64(0, out)); // 5, then 7 appended
        ReportFetcher.updateGroups(fetcher, 100, e, 1, 3);
        // A base of 100 replaces the whole list, leaving one entry where there were two.
        assertEquals(1, fetcher.readGroup64(0, out)); // rewritten: 5 only
    }

    @Test
    public void vsyncPacingAtATargetFps() {
        // display vsyncs every 16.67 ms of the paused clock (else Robolectric fires them at once)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofNanos(16_666_666));
        VsyncManager vsync = VsyncManager.instance;
        assertNotNull(vsync);
        vsync.start();
        long[] next = new long[1];
        // Code 122 asks for 30 fps. At the 60 Hz frame delay set above, that paces every second
        // vsync, so steps is 2.
        assertEquals(0, client.CallIntMethod(122, new int[]{30}, next));
        VsyncFrame frame = vsync.stateV2;
        assertEquals(2, frame.steps);
        assertTrue(frame.optionsPending);
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        assertTrue(frame.counter >= 2);
        // 33,333,332 ns is 2 × 16,666,666 ns, two vsync periods. The gap between the two recorded
        // vsyncs must match it.
        assertEquals(33_333_332L, frame.frameTime);
        assertEquals(frame.frameTime, frame.vsync1 - frame.vsync0);
        assertEquals(0, client.CallIntMethod(122, new int[]{30}, next));
        // The time until the next frame comes back in next[0] and must lie between -1 and one
        // paced frame.
        assertTrue(String.valueOf(next[0]), next[0] >= -1 && next[0] <= frame.frameTime);
        assertTrue(!frame.optionsPending);
        vsync.stop();
        // Stopping resets steps to 0. The start below shows that 45 fps is not paced.
        assertEquals(0, frame.steps);
        // 60 Hz does not pace 45 fps
        vsync.start();
        client.CallIntMethod(122, new int[]{45}, next);
        assertEquals(0, frame.steps);
    }

    @Test
    public void foregroundAndBackgroundFollowTheActivities() throws Exception {
        ActivityTracker tracker = MAGTInitProvider.tracker;
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(StateIndex.STATE_RESUMED, tracker.state);
        // A pause does not take effect immediately. The state stays RESUMED and turns PAUSED only
        // later, within await's 4 s.
        game.pause();
        assertEquals(StateIndex.STATE_RESUMED, tracker.state);
        await(() -> tracker.state == StateIndex.STATE_PAUSED);
        game.resume();
        assertEquals(StateIndex.STATE_RESUMED, tracker.state);
        // A pause followed at once by a resume must still leave RESUMED after 2.2 s, so the
        // delayed pause must not override the later resume.
        game.pause().resume();
        Thread.sleep(2200);
        assertEquals(StateIndex.STATE_RESUMED, tracker.state);
        // The tracker from provider start is still the same instance after all the activity
        // changes.
        assertSame(tracker, MAGTInitProvider.tracker);
    }
}
