/*
 * A process-wide singleton holding the identifiers sent with reports. Each init call replaces the
 * app and device details and draws fresh random session and scene UUIDs. The device id comes from
 * the "apm_cfg" preferences; it is created and saved only when absent, so it survives restarts.
 * Getters return "" until init has run.
 */
package com.valneria.gpm.portal;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.utils.GPMLogger;

import java.util.UUID;

/**
 * The ids of this run: the app id, a device id kept across runs in "apm_cfg", and a session and
 * scene id made new by each init.
 */
public class SessionState {
    private static final SessionState INSTANCE = new SessionState();

    private String appId = "";
    private String deviceId = "";
    private String sessionId = "";
    private String sceneId = "";
    private String openId = "";
    private String model = "";
    private String brand = "";
    private String osVersion = "";
    private boolean oversea = false;
    private boolean domCDNDomainDisabled = false;

    public static SessionState getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String appId, String model, String brand, String osVersion,
                                  String openId, boolean isOversea) {
        this.appId = appId;
        this.model = model;
        this.brand = brand;
        this.osVersion = osVersion;
        this.openId = openId;
        this.oversea = isOversea;
        // A new session and scene id on every init, so calling init twice starts a new session.
        this.sessionId = UUID.randomUUID().toString();
        this.sceneId = UUID.randomUUID().toString();

        SharedPreferences sp = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        deviceId = sp.getString("apm_device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before init returns. Cleared app
            // data produces a new id on the next init.
            sp.edit().putString("apm_device_id", deviceId).commit();
        }
        GPMLogger.logVerbose("session " + sessionId + " device " + deviceId);
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSceneId() {
        return sceneId;
    }

    /**
     * For overseas games: reports don't go to the domestic CDN domain.
     */
    public void disableDomCDNDomain() {
        domCDNDomainDisabled = true;
    }
}
