package com.mediatek.magtext.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;

import com.mediatek.magt.MAGTInitProvider;
import com.mediatek.magtext.IAppLicenseReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the licence hub app's reader service. It names the hub it was given and holds no
 * licence for any app: getLicense always refuses (null), so nothing passes the licence check.
 */
public final class LicenseHubStandIn extends IAppLicenseReader.Stub {
    public final String hubName;
    public final List<String> requests = new ArrayList<>();

    public LicenseHubStandIn(String hubName) {
        this.hubName = hubName;
    }

    /** Installs the hub in the app's package manager and binds the client to it. */
    public static LicenseHubStandIn install(Application app, String hubName) {
        LicenseHubStandIn hub = new LicenseHubStandIn(hubName);
        ComponentName name = new ComponentName("com.example.licensehub", "com.example.licensehub.ReaderService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(MAGTInitProvider.LICENSE_HUB_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(name, hub);
        MAGTInitProvider.bindLicenseHub(app);
        shadowOf(app.getMainLooper()).idle();
        return hub;
    }

    @Override
    public byte[] getLicense(int tag, String file) {
        requests.add(tag + " " + file);
        return null;
    }

    @Override
    public String getHubName() {
        return hubName;
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
