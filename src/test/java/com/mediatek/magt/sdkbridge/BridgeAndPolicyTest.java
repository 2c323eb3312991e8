/*
 * Calls MagtServiceBridge's static native entry points and NOSManager, and checks what
 * MagtSystemService.current and NetworkPolicyStandIn.current record or answer. Each test clears
 * the bridge's cached service and initializes it again with the application. Init is refused with
 * -8, but later calls still reach the service, and bad arguments return -2. The policy tests cover
 * capability negotiation and how monitor and listener events are delivered.
 */
package com.mediatek.magt.sdkbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.mediatek.magt.stub.MagtSystemService;
import com.mediatek.networkpolicymanager.sdk.INOSListener;
import com.mediatek.networkpolicymanager.sdk.NOSManager;
import com.mediatek.networkpolicymanager.stub.NetworkPolicyStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The native side's static bridge to the "magt" service, and the network policy client. */
@RunWith(RobolectricTestRunner.class)
public class BridgeAndPolicyTest {
    private final MagtSystemService device = MagtSystemService.current;
    private final NetworkPolicyStandIn nos = NetworkPolicyStandIn.current;

    @Before
    public void freshLookup() {
        // Clearing first makes every test look up the service afresh instead of reusing one from
        // an earlier test.
        MagtServiceBridge.clearServiceForTests();
        MagtServiceBridge.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bridgeCallsReachTheServiceBehindTheLicence() {
        assertEquals(-8, MagtServiceBridge.nativeInit(1, 0, 0, new int[]{1, 2, 3, 4, 5}, new byte[]{9}, null));
        // The last field of the recorded call is 1 for the one-byte key here and "null" when no
        // key is passed.
        assertTrue(device.calls.contains("initWithCache 1 0 0 app.game 1"));
        assertEquals(-8, MagtServiceBridge.nativeInitGameConfig(new int[]{700, 30}, 1));
        assertEquals(-8, MagtServiceBridge.nativeStartService(0x40));
        assertEquals(-8, MagtServiceBridge.nativeSetBoostHint(1, 2, 3, 4, 5));
        device.setReading(402, 70, 90);
        int[] idx = new int[3];
        assertEquals(0, MagtServiceBridge.nativeQuerySystemIndex(402, 0, idx));
        assertArrayEquals(new int[]{402, 70, 90}, idx);
        device.report.thermalTemp = 41;
        int[] report = new int[14];
        assertEquals(0, MagtServiceBridge.nativeGetPerfReport(report, null, null, null, null, null));
        // Index 11 of the 14-int report holds the thermal temperature.
        assertEquals(41, report[11]);
        MagtServiceBridge.nativeSetOption(10, 1);
        MagtServiceBridge.nativeSyncRenderingTimedFrameId(1, 2, 3, 4, 99L);
        assertTrue(device.calls.contains("setServiceOption 10 1"));
        assertTrue(device.calls.contains("releaseHint 1 2 3 4 99"));
        // No shared-memory descriptor is available, so the bridge returns -7.
        assertEquals(-7, MagtServiceBridge.nativeGetSharedMemFd());
        assertEquals(-2, MagtServiceBridge.nativeQuerySystemIndices(1, 0, new int[2], 1));
    }

    @Test
    public void aNullKeyGetsTheRefusalAndShortConfigsTheBadParameterCode() {
        assertEquals(-8, MagtServiceBridge.nativeInit(1, 0, 0, new int[]{1, 2, 3, 4, 5}, null, null));
        // A config array with only one int, or a null array, gets -2 instead of reaching the
        // service.
        assertEquals(-2, MagtServiceBridge.nativeInitGameConfig(new int[]{700}, 1));
        assertEquals(-2, MagtServiceBridge.nativeUpdateGameConfig(null, 1));
        assertEquals(-8, MagtServiceBridge.nativeRegisterCriticalThreads(new int[]{1}, 1));
        assertTrue(device.calls.contains("initWithCache 1 0 0 app.game null"));
        // Registering one thread records "1 none" as its loads.
        assertTrue(device.calls.contains("submitThreadLoads 1 none"));
    }

    @Test
    public void policyCapabilityNegotiation() {
        NOSManager nm = NOSManager.getInstance();
        // With no capability on the service, the result is null and the calculated value is -20.
        assertNull(nm.calculateAPKCapability("1.0"));
        assertEquals(-20, NOSManager.calculatedCapability);
        nos.capability = "0.5";
        assertEquals("0.5", nm.calculateAPKCapability("1.0"));
        // The service's "0.5" against "1.0" is returned and calculated as 10.
        assertEquals(10, NOSManager.calculatedCapability);
        nos.capability = "2.0";
        assertEquals(20, nm.getAPKCapability());
        assertEquals("1.0", nm.apkCapability);
        // Of versions 1.5 and 3, exactly one is supported under "2.0".
        assertEquals(1, nm.versionSupported("1.5") + nm.versionSupported("3"));
        nos.capability = "2.0,1.5";
        nm.calculateAPKCapability("1.0");
        // A list of capabilities gives -10. An unparsable one returns null and also ends at -10.
        assertEquals(-10, NOSManager.calculatedCapability);
        nos.capability = "x";
        assertNull(nm.calculateAPKCapability("1.0"));
        assertEquals(-10, NOSManager.calculatedCapability);
    }

    @Test
    public void policyMonitoringTellsTheListeners() {
        List<String> events = new ArrayList<>();
        // Only state changes are recorded. The other callbacks are empty because this test does
        // not trigger them.
        INOSListener listener = new INOSListener.Stub() {
            @Override public void onListenerStateChanged(boolean on, Bundle b) { events.add("listener " + on); }
            @Override public void onMonitorFullLinkQualityAlarm(int a, int b, Bundle c) { }
            @Override public void onMonitorLocalLinkQualityAlarm(int a, int b, Bundle c) { }
            @Override public void onMonitorSensitivityChanged(int a, int b, Bundle c) { }
            @Override public void onMonitorStateChanged(int type, int state, Bundle b) { events.add("monitor " + type + " " + state); }
            @Override public void onServiceDie() { }
        };
        NOSManager nm = NOSManager.getInstance();
        nm.addINOSListener(listener, "monitor", null);
        assertEquals(0, nm.getMonitorState(1, null));
        nm.startMonitor(1, null);
        assertEquals(1, nm.getMonitorState(1, null));
        // Adding the listener reports "listener true", and starting monitor 1 reports its new
        // state 1.
        assertEquals(List.of("listener true", "monitor 1 1"), events);
        nos.linkQuality.put(1, 3);
        assertEquals(3, nm.getLocalLinkQuality(1, null));
        // A link with no stored quality reads -1.
        assertEquals(-1, nm.getLocalLinkQuality(0, null));
    }
}
