/*
 * Runs the ringing alarm as a foreground service with an ongoing, high-priority notification. Any
 * start that is not ACTION_STOP, including a null intent after a sticky restart, enters the
 * foreground, sets the static ringing flag, records the alarm in AlarmState and starts playback.
 * ACTION_STOP, sent by the notification's stop action or by ServiceControl.stopService, stops
 * playback, clears AlarmState, removes the notification and stops the service. Other classes reach
 * the ringing flag and the stop request through the static companion.
 */
package com.symenex.app;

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
import android.util.Log;

import androidx.core.app.NotificationCompat;

import kotlin.ranges.RangesKt;

import app.medication.MedicationAlarmPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MedicationAlarmService extends Service {

    @NotNull
    public static final String LOG_TAG = "medication_alarm";

    @NotNull
    public static final String ACTION_START = "com.symenex.app.action.MEDICATION_ALARM_START";

    @NotNull
    public static final String ACTION_STOP = "com.symenex.app.action.MEDICATION_ALARM_STOP";

    @NotNull
    public static final String EXTRA_OPEN_RING = "open_medication_ring";

    @NotNull
    public static final String CHANNEL_ID = "medication_alarm_fg_v1";

    @NotNull
    public static final String CHANNEL_NAME = "服药闹钟响铃";

    /**
     * True from the point a start has entered the foreground until stopRinging or onDestroy runs.
     * Other threads read it through ServiceControl.isRinging.
     */
    public static volatile boolean ringing;

    @NotNull
    public static final ServiceControl companion = new ServiceControl();

    public static final class ServiceControl {

        public final boolean isRinging() {
            return MedicationAlarmService.ringing;
        }

        /**
         * Asks the running service to stop by delivering ACTION_STOP, so that stopRinging runs. If
         * that start is refused, the service is stopped outright, and then only onDestroy runs,
         * which does not clear AlarmState.
         */
        public final void stopService(@NotNull Context context) {
            Intent intent = new Intent(context, MedicationAlarmService.class);
            intent.setAction(MedicationAlarmService.ACTION_STOP);
            try {
                context.startService(intent);
            } catch (Exception ignored) {
                try {
                    context.stopService(new Intent(context, MedicationAlarmService.class));
                } catch (Exception ignoredAgain) {
                }
            }
        }

        public ServiceControl() {
        }
    }

    /**
     * Tapping the notification opens MainActivity with the open_medication_ring extras that
     * captureOpenRingIntent reads. Using alarmId as the request code gives each alarm its own
     * PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
     */
    public final Notification buildNotification(int alarmId, String title, String body, String medicationName, String scheduleTime) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("open_medication_ring", true);
        intent.putExtra("alarm_id", alarmId);
        intent.putExtra("medication_name", medicationName);
        intent.putExtra("schedule_time", scheduleTime);
        PendingIntent contentIntent = PendingIntent.getActivity(this, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent(this, MedicationAlarmService.class);
        stopIntent.setAction(ACTION_STOP);
        // offset keeps the stop action's request code apart from the content intent's
        PendingIntent stopAction = PendingIntent.getService(this, 50000 + alarmId, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The icon is looked up by name at run time. A result of 0 means it was not found, and the
        // system alarm icon is used instead.
        int iconId = getResources().getIdentifier("ic_sleep_reminder", "drawable", getPackageName());
        int icon = iconId != 0 ? iconId : android.R.drawable.ic_lock_idle_alarm;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCategory("alarm");
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(contentIntent);
        builder.addAction(0, "关闭闹钟", stopAction);
        // Shows the notification at once, without the delay Android may apply to
        // foreground-service notifications.
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }

    /**
     * Creates the channel only on Android O and later, and only if it does not exist yet. The
     * settings here apply only when the channel is first created, because the system keeps an
     * existing channel's importance and sound behaviour.
     */
    public final void ensureNotificationChannel() {
        NotificationManager notificationManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (notificationManager = getSystemService(NotificationManager.class)) != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("服药闹钟响铃中");
            channel.enableVibration(true);
            channel.setBypassDnd(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public final void stopRinging() {
        // The flag is cleared first, so isRinging reports false while the rest of the shutdown
        // runs.
        ringing = false;
        // mask 2: the boolean argument takes its default value
        MedicationAlarmPlayer.stopPlayback$default(MedicationAlarmPlayer.INSTANCE, this, false, 2, null);
        AlarmState.INSTANCE.clear();
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
            // If the int overload throws, the boolean overload is used instead; it also removes
            // the notification.
            stopForeground(true);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Covers services stopped without ACTION_STOP, such as by stopService, so that the flag
        // and playback do not outlive the service.
        ringing = false;
        MedicationAlarmPlayer.stopPlayback$default(MedicationAlarmPlayer.INSTANCE, this, false, 2, null);
        super.onDestroy();
    }

    @Override
    @Nullable
    public IBinder onBind(@Nullable Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null && action.equals(ACTION_STOP)) {
            stopRinging();
            return START_NOT_STICKY;
        }
        // A sticky restart passes a null intent, and then id 7400 and the fixed default texts are
        // used.
        int alarmId = intent != null ? intent.getIntExtra("alarm_id", 7400) : 7400;
        String title;
        if (intent == null || (title = intent.getStringExtra("title")) == null) {
            title = "该吃药啦";
        }
        String body;
        if (intent == null || (body = intent.getStringExtra("body")) == null) {
            body = "记得按时服药";
        }
        String medicationName;
        if (intent == null || (medicationName = intent.getStringExtra("medication_name")) == null) {
            medicationName = "服药提醒";
        }
        String scheduleTime;
        if (intent == null || (scheduleTime = intent.getStringExtra("schedule_time")) == null) {
            scheduleTime = "";
        }
        // The channel must exist before the notification is posted on it.
        ensureNotificationChannel();
        Notification notification = buildNotification(alarmId, title, body, medicationName, scheduleTime);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // startForeground rejects id 0, so ids are raised to at least 1. For example, an
                // alarm id of -1 from a missing extra gets notification id 1.
                startForeground(RangesKt.coerceAtLeast(alarmId, 1), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(RangesKt.coerceAtLeast(alarmId, 1), notification);
            }
        } catch (Exception e) {
            Log.e("medication_alarm", "startForeground failed: " + e);
            try {
                // The retry omits the media-playback service type. If it also fails, the code
                // still goes on to ring without foreground status.
                startForeground(RangesKt.coerceAtLeast(alarmId, 1), notification);
            } catch (Exception e2) {
                Log.e("medication_alarm", "startForeground fallback failed: " + e2);
            }
        }
        ringing = true;
        // Recorded here so that Flutter sees the alarm as pending and ringing even when it was not
        // opened from the notification.
        AlarmState.INSTANCE.setPendingAlarm(alarmId, medicationName, scheduleTime);
        MedicationAlarmPlayer.INSTANCE.playAlarm(this);
        Log.i("medication_alarm", "ringing id=" + alarmId + " name=" + medicationName);
        // START_STICKY asks the system to restart the service after it is killed; that restart
        // arrives with the null intent handled above.
        return START_STICKY;
    }
}
