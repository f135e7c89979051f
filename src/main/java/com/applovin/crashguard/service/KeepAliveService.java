/*
 * Runs as a started, unbindable foreground service that shows only a minimal notification. Callers
 * should run maybeCreateNotificationChannel before starting it on Android O and later, because
 * createNotification then targets the MaxAdMediation channel. onCreate enters the foreground at
 * once, and onTimeout stops the service when the platform ends it.
 */
package com.applovin.crashguard.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.applovin.sdk.R;

public class KeepAliveService extends Service {

    public static Intent buildIntent(Context context) {
        return new Intent(context, KeepAliveService.class);
    }

    public static void maybeCreateNotificationChannel(Context context) {
        // Channels and groups exist only from Android O, so older versions need nothing here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannelGroup(new NotificationChannelGroup("Max Ad Mediation", "Max Ad Mediation"));
        // IMPORTANCE_NONE, no sound and no badge keep the channel as quiet as the platform allows.
        NotificationChannel channel = new NotificationChannel("MaxAdMediation", "MAX Ad Mediation", NotificationManager.IMPORTANCE_NONE);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        channel.setGroup("Max Ad Mediation");
        manager.createNotificationChannel(channel);
    }

    public Notification createNotification() {
        // Minimum priority governs pre-O devices, where there are no channels; the channel id is
        // added below only from O.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.applovin_ic_mediation_applovin)
                .setContentTitle("AppLovin MAX Mediation")
                .setContentText("Keep-Alive")
                .setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("MaxAdMediation");
        }
        builder.setGroup("Max Ad Mediation");
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The notification id must be nonzero for startForeground; both branches use the same
            // id, so the same notification is posted.
            startForeground(27756846, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
        } else {
            startForeground(27756846, createNotification());
        }
    }

    @Override
    public void onTimeout(int startId) {
        Log.d("AppLovinSdk", "Keep-Alive service timed out");
        // Stops the service as soon as the platform reports the timeout.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can start this service but never bind to it.
        return null;
    }
}
