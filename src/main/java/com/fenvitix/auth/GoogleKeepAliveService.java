/*
 * Runs an otherwise empty foreground service that shows a minimal notification while GoogleAuth
 * waits on the Google sign-in activity. GoogleAuth calls start before launching the sign-in intent
 * and stop when the result arrives. On Android O and later, start uses startForegroundService,
 * which requires the service to call startForeground soon. onStartCommand does that with a
 * notification built from the app's label and icon, on a channel it creates when needed. If that
 * fails, the service stops itself.
 */
package com.fenvitix.auth;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.fenvitix.foundation.INTLLog;

/**
 * 使用一个空的 Foreground Service 来保持程序活跃
 */
public class GoogleKeepAliveService extends Service
{
    /**
     * Serves as both the channel id and the channel's visible name.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "ForegroundService";
    /**
     * Passed to startForeground, which does not accept 0 as a notification id.
     */
    private static final int NOTIFICATION_ID = 1;

    public GoogleKeepAliveService() {
    }

    /**
     * Falls back to 0 when the lookup fails; a notification without a valid small icon may be
     * rejected, as the log message warns.
     */
    private int getApplicationIcon() {
        final PackageManager packageManager = getPackageManager();
        try {
            final ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            return appInfo.icon;
        } catch (Throwable ignored) {
            INTLLog.e("getApplicationIcon failed, cause=" + ignored.getClass().getSimpleName() + ", message=" + ignored.getMessage() + ", foreground service may failed to start");
            return 0;
        }
    }

    private CharSequence getApplicationName() {
        final PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            return appInfo.loadLabel(packageManager);
        } catch (Throwable ignored) {
            INTLLog.e("getApplicationName failed, cause=" + ignored.getClass().getSimpleName() + ", message=" + ignored.getMessage());
            // Fallback title used when the app label cannot be read.
            return "GoogleAuth";
        }
    }

    private Notification getNotification() {
        // On Android O and later the channel must exist before a notification posted on it can be
        // shown.
        setupNotificationChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getApplicationName())
                .setSmallIcon(getApplicationIcon());
        return builder.build();
    }

    private void setupNotificationChannel() {
        // Channels exist only from Android O; the channel is created once at IMPORTANCE_MIN and
        // then found by id on later starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager
                    .getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (notificationChannel == null) {
                notificationManager.createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN)
                );
            }
        }
    }

    public static void start(Activity unityActivity)
    {
        final Intent keepAliveServiceIntent = new Intent(unityActivity, GoogleKeepAliveService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            unityActivity.startForegroundService(keepAliveServiceIntent);
        } else {
            unityActivity.startService(keepAliveServiceIntent);
        }
    }

    public static void stop(Activity unityActivity) {
        final Intent keepAliveServiceIntent = new Intent(unityActivity, GoogleKeepAliveService.class);
        // stopService on a service that is not running has no effect, so stop can be called
        // unconditionally.
        unityActivity.stopService(keepAliveServiceIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null so the service cannot be bound; it is only started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        INTLLog.d("GoogleKeepAliveService::onStartCommand");
        try {
            // Any failure, such as an invalid notification, is caught so the service stops itself
            // instead of crashing the app.
            startForeground(NOTIFICATION_ID, getNotification());
        } catch (Throwable err) {
            INTLLog.e("GoogleKeepAliveService onStartCommand failed: " + err.getMessage());
            stopSelf();
        }
        // Uses the base class's default restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }
}
