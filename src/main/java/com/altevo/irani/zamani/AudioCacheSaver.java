package com.altevo.irani.zamani;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to the app's private file
 * of that name and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x5a7e1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground with a notification
     * on the "audio_cache" channel, creating the channel when the SDK needs it.
     */
    static void enterForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
        service.startForeground(id, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android requires this soon after startForegroundService, before the queued work runs.
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = (intent != null)
                ? intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME") : null;
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.altevo.irani.zamani.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.altevo.irani.zamani.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // IntentService stops only after its last queued intent, so the work is done here.
        stopForeground(true);
        super.onDestroy();
    }
}
