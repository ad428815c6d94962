/*
 * Keeps a remote session alive as a foreground service. On creation it registers a low-importance
 * notification channel, posts an ongoing notification whose tap reopens MainActivity, promotes the
 * service to the foreground under ID 41 and takes a partial wake lock so the CPU keeps running
 * with the screen off. onDestroy releases that lock and removes the notification.
 */
package com.allevo.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

@SuppressWarnings("deprecation")
public final class SessionService extends Service {
    private PowerManager.WakeLock wake;

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "remote-session", "원격 연결 유지", NotificationManager.IMPORTANCE_LOW));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and SINGLE_TOP with
        // CLEAR_TOP brings an existing MainActivity back instead of stacking a new one.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = new Notification.Builder(this, "remote-session")
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle("PC Remote 연결 유지 중")
                .setContentText("탭하여 돌아가기 · 백그라운드에서도 사용시간이 차감될 수 있습니다.")
                .setContentIntent(open).setOngoing(true).build();
        // From Q on, the three-argument form declares the connected-device service type; older
        // releases only accept the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(41, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else startForeground(41, notice);
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlleVo:session");
        // No timeout is given, so the lock stays held until onDestroy releases it.
        wake.acquire();
    }

    /**
     * The system will not recreate the service after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) { return START_NOT_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        // The isHeld check avoids releasing a lock that is not held, which throws.
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(true);
        super.onDestroy();
    }
}
