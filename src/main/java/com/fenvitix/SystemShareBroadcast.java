/*
 * Receives the broadcast sent after the user picks a target in the system share chooser. It
 * reports the chosen component's class name and package name to the native report table
 * system_share.
 */
package com.fenvitix;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.RequiresApi;

import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.HashMap;

public class SystemShareBroadcast  extends BroadcastReceiver {

    public static final String TABLE_NAME = "system_share";

    @RequiresApi
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName name = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        INTLLog.d("SystemShareBroadcast receive");

        // Without the chosen component extra the name is null and nothing is reported.
        if(name != null){
            INTLLog.d("SystemShareBroadcast,className:" + name.getClassName() + "packageName" + name.getPackageName());
            HashMap<String, String> objcet = new HashMap<String, String>();
            objcet.put("name", name.getClassName());
            objcet.put("package_name", name.getPackageName());
            // Stored under the keys name and package_name for the report.
            IT.innerReportNative(TABLE_NAME, objcet);
        }
    }
}
