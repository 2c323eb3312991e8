package com.mediatek.magt;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.mediatek.magtlicense.MAGTAppLicense;

/**
 * Starts the client with the app's process (declared in the manifest): the init record with the
 * package name, the activity tracker, the vsync manager, and the binding to the licence hub if one
 * is installed. service and licenseCode are set by a successful init (MAGTService.initService).
 */
public final class MAGTInitProvider extends ContentProvider
{
    /** The licence hub's service, bound by this action. */
    public static final String LICENSE_HUB_ACTION = "com.mediatek.magtext.IAppLicenseReader";

    public static MAGTInitCache cache = new MAGTInitCache();
    public static Context context = null;
    public static MAGTService service = null;
    public static int licenseCode = -1;
    public static ActivityTracker tracker = null;

    @Override
    public boolean onCreate()
    {
        Context ctx = getContext();
        if (ctx == null)
            return false;
        context = ctx.getApplicationContext();
        cache.packageName = context.getPackageName();

        tracker = new ActivityTracker();
        ((Application) context).registerActivityLifecycleCallbacks(tracker);
        new VsyncManager().init(context);
        bindLicenseHub(context);
        Log.d("MAGTServiceClient", "client started for " + cache.packageName);
        return true;
    }

    /** Binds MAGTAppLicense.connection to the licence hub; false when no hub is installed. */
    public static boolean bindLicenseHub(Context context)
    {
        Intent intent = new Intent(LICENSE_HUB_ACTION);
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if ((info == null) || (info.serviceInfo == null))
            return false;
        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        return context.bindService(intent, MAGTAppLicense.connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
