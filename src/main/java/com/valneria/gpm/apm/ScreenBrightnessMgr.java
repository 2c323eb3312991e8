/*
 * Posts the system screen-brightness setting to native code: once when built, on each change while
 * in the foreground, and once on return to the foreground. Change callbacks arrive through a
 * main-looper Handler. If there is no ContentResolver, nothing is registered and reporting and
 * unregistering do nothing.
 */
package com.valneria.gpm.apm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

public class ScreenBrightnessMgr extends ContentObserver implements ActivityStatusChangedInterface {
    private ContentResolver resolver;
    private boolean inBackground = false;

    public ScreenBrightnessMgr(Context context){
        super(new Handler(Looper.getMainLooper()));
        this.resolver = context.getContentResolver();
        if(this.resolver == null){
            return;
        }

        // The true argument also sends notifications for URIs below the brightness setting.
        this.resolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),true,
                this);
        reportBrightness();
    }

    private void reportBrightness(){
        if(this.resolver == null) {
            return;
        }

        try {
            // getInt without a default throws when the setting is absent; that is logged and
            // nothing is posted.
            int num = Settings.System.getInt(this.resolver, Settings.System.SCREEN_BRIGHTNESS);
            GPMLogger.logDebugAndroid("Screen Light " + num);
            GPMNativeHelper.postScreenBrightness(num);
        }catch (Settings.SettingNotFoundException e){
            GPMLogger.logWarning(e.getMessage());
        }
    }


    @Override
    public void onBackground() {
        inBackground = true;
    }

    @Override
    public void onForeground() {
        // Reports only on a real change of state, to catch up on changes skipped while in the
        // background.
        if(inBackground){
            inBackground = false;
            reportBrightness();
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Changes that happen in the background are dropped, not queued.
        if(!inBackground) {
            reportBrightness();
        }
    }


    @Override
    public void onDestroy() {
        if(this.resolver == null){
            return;
        }
        this.resolver.unregisterContentObserver(this);
    }
}
