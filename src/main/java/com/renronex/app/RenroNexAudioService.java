/*
 * Runs a foreground service with a persistent low-importance notification, so the app's audio
 * keeps playing while another app is in front. The activity calls start() and stop().
 * onStartCommand builds the notification and promotes the service to the foreground, typed as
 * media playback where the platform supports it. The notification's tap action brings the existing
 * activity back to the front.
 */
package com.renronex.app;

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

/**
 * Foreground service that keeps RenroNex's audio running while another app
 * is in front.
 */
public final class RenroNexAudioService extends Service {
    /**
     * The notification channel is created under this id on first use and reused after that.
     */
    private static final String CHANNEL_ID = "renronex_audio";
    /**
     * Identifies the ongoing notification that startForeground attaches to the service.
     */
    private static final int NOTIFICATION_ID = 4601;

    /**
     * From O on, a service started with startForegroundService must call startForeground soon,
     * which onStartCommand does. A refused start is swallowed.
     */
    static void start(Context context) {
        Intent intent = new Intent(context, RenroNexAudioService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException error) {
            // The start may be refused; the app still opens without the service.
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, RenroNexAudioService.class));
    }

    /**
     * If going foreground throws, the service stops itself. START_NOT_STICKY means the system does
     * not restart it after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException error) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The channel is created only when missing, so its settings are fixed after the first
            // run.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        "Áudio do RenroNex", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Mantém o som ativo enquanto você usa outro app.");
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // SINGLE_TOP with REORDER_TO_FRONT brings back the running activity instead of stacking a
        // new one.
        Intent openIntent = new Intent(this, RenroNexActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_IMMUTABLE stops other apps from filling in this intent.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent openApp = PendingIntent.getActivity(this, 0, openIntent, pendingFlags);

        // The icon is looked up by name, which returns 0 when there is no such drawable. In that
        // case the platform play icon is used.
        int smallIcon = getResources().getIdentifier(
                "ic_stat_renronex", "drawable", getPackageName());
        if (smallIcon == 0) smallIcon = android.R.drawable.ic_media_play;

        builder.setSmallIcon(smallIcon)
               .setContentTitle("RenroNex")
               .setContentText("Áudio ativo — toque para voltar ao palco")
               .setContentIntent(openApp)
               .setOngoing(true)
               .setOnlyAlertOnce(true)
               .setCategory(Notification.CATEGORY_SERVICE)
               .setVisibility(Notification.VISIBILITY_PUBLIC);
        // From S on, the notification is shown at once instead of after the usual
        // foreground-service delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start and stop.
        return null;
    }
}
