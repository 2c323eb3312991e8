/*
 * Tells whether the app version differs from the one last recorded in the "apm_cfg" preferences.
 * needsUpdate stores the current version whenever it returns true, so true comes back once per new
 * version and false after that until the version changes again.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.utils.DeviceInfoHelper;
import com.valneria.gpm.utils.GPMLogger;

public class VersionUpdateChecker {

    private String currentVersion;
    private Context context;

    public VersionUpdateChecker(Context context, DeviceInfoHelper deviceInfoHelper){
        this.context = context;
        // Name and code are joined with no separator; for example, "2.1" and 15 give "2.115".
        currentVersion = deviceInfoHelper.versionName + String.valueOf(deviceInfoHelper.versionCode);
    }

    private void saveVersion(){
        SharedPreferences sp = this.context.getSharedPreferences( "apm_cfg", context.MODE_PRIVATE);
        if(sp != null){
            SharedPreferences.Editor editor = sp.edit();
            if(editor == null){
                return;
            }
            editor.putString("APP_VERSION", currentVersion);
            // commit writes to disk synchronously before returning.
            editor.commit();
            GPMLogger.logDebugAndroid("WriteVersionInfo");
        }else{
            GPMLogger.logError("WriteVersionInfo error");
        }
    }


    private String loadSavedVersion(){
        // "N/A" marks that no version is saved; it is also returned when the preferences cannot be
        // opened.
        String version = "N/A";
        SharedPreferences sp = this.context.getSharedPreferences( "apm_cfg", context.MODE_PRIVATE);
        if(sp != null){
            version = sp.getString("APP_VERSION", "N/A");
        }

        return version;
    }

    /**
     * Returns false without touching the preferences when there is no context.
     */
    public boolean needsUpdate(){
        if(this.context == null){
            return false;
        }
        String savedVersion = this.loadSavedVersion();
        // First run: the version is stored and the call reports true.
        if(savedVersion.equals("N/A")){
            this.saveVersion();
            return true;
        }else{
            if(!currentVersion.equals(savedVersion)){
                this.saveVersion();
                return true;
            }else{
                return false;
            }
        }
    }
}
