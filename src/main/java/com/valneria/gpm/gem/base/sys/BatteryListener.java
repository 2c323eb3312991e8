/*
 * Keeps the battery level and status in static fields that start at -1. init saves the application
 * context and reads once, refresh reads again, and the getters only return the last reading.
 */
package com.valneria.gpm.gem.base.sys;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The battery's level (percent) and status, read from the system's last battery broadcast at
 * init and on each refresh.
 */
public class BatteryListener {
    private static Context context;
    private static volatile int level = -1;
    private static volatile int status = -1;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        refresh();
    }

    public static void refresh() {
        if (context == null) {
            return;
        }
        // A null receiver registers nothing and just returns the last sticky battery broadcast.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Integer percent, e.g. level 45 of scale 50 gives 90; a missing level or a scale of 0 or
        // less gives -1.
        level = raw < 0 || scale <= 0 ? -1 : raw * 100 / scale;
        status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    }

    public static int getLevel() {
        return level;
    }

    public static int getStatus() {
        return status;
    }
}
