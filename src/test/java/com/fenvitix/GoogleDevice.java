package com.fenvitix;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.fenvitix.api.INTLBaseParams;

import org.robolectric.RuntimeEnvironment;

/** The device and the core around the Google plug-ins: Play services, a Google account, the core's params. */
public final class GoogleDevice {
    public static final String ACCOUNT = "player@gmail.com";

    public static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app().getPackageManager()).installPackage(gms);
    }

    public static Account addAccount() {
        Account account = new Account(ACCOUNT, "com.google");
        shadowOf(AccountManager.get(app())).addAccount(account);
        return account;
    }

    /** What the native core hands a plug-in with a call. */
    public static INTLBaseParams params(int methodId, String seqId) {
        INTLBaseParams params = new INTLBaseParams();
        params.method_id_ = methodId;
        params.seq_id_ = seqId;
        return params;
    }

    /** The next screen that the app started (from any of its activities). */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private GoogleDevice() {
    }
}
