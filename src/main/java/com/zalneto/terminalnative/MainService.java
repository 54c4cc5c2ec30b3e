/*
 * Runs a foreground service that keeps a single quiet notification showing while the app is in
 * use. onCreate and onDestroy set and clear a static reference, so isServiceLaunched reports
 * whether an instance is currently alive. Each onStartCommand creates the notification channel
 * first, then promotes the service to the foreground with a notification built on that channel.
 * Tapping the notification opens MainActivity, and START_STICKY asks the system to recreate the
 * service if it is killed.
 */
package com.zalneto.terminalnative;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class MainService extends Service {

    private final String CHANNEL_MAIN_ID = BuildConfig.APPLICATION_ID + ".mainNotif";
    private final String CHANNEL_MAIN_NAME = "Foreground notification";

    /**
     * Every start reuses this id, so a repeated onStartCommand replaces the one notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ALWAYS_ID = 1;

    /**
     * Non-null only between onCreate and onDestroy; it is the sole state isServiceLaunched reads.
     */
    private static MainService instance;

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static boolean isServiceLaunched() {
        return instance != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel has to exist before startForeground posts a notification that names
        // CHANNEL_MAIN_ID.
        initChannels();
        // Android 14 and later take the foreground service type as a third argument; older
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIFICATION_ALWAYS_ID, getNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else
            startForeground(NOTIFICATION_ALWAYS_ID, getNotification());
        // After a sticky restart the intent may be null, which is harmless here because it is
        // never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void initChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel;
        // Default importance with the badge, sound and vibration turned off keeps the permanent
        // notice silent; the visible name comes from a string resource.
        notificationChannel = new NotificationChannel(CHANNEL_MAIN_ID,
                getString(R.string.channel_main_name), NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setShowBadge(false);
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    private Notification getNotification() {
        return getNotificationO();
    }

    private Notification getNotificationO(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_MAIN_ID)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.notification_message))
                .setSmallIcon(R.drawable.app_icon_notif);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and refresh one
        // PendingIntent, and FLAG_IMMUTABLE stops receivers from altering it.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);

        return builder.build();
    }
}
