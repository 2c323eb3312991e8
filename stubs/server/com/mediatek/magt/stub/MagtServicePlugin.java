package com.mediatek.magt.stub;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Registers the "magt" and the network policy ("nos") service stand-ins before each app start, as the device has it at boot
 * (src/test/resources/META-INF/services names this plugin).
 */
public final class MagtServicePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        MagtSystemService.register();
        com.mediatek.networkpolicymanager.stub.NetworkPolicyStandIn.register();
    }
}
