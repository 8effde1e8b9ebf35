/*
 * Handles the alarm "fire" broadcast by starting the ringing service with the alarm's title, body,
 * medication name and schedule time. If the service cannot be started, it plays the alarm directly
 * instead. It then schedules the next occurrence for alarm ids of 7400 and above. Missing extras
 * fall back to the same defaults the Flutter call path uses.
 */
package com.symenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import app.medication.MedicationAlarmPlayer;
import app.medication.MedicationAlarmScheduler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MedicationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@NotNull Context context, @Nullable Intent intent) {
        // A null intent or any other action is ignored.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.symenex.app.action.MEDICATION_ALARM_FIRE")) {
            return;
        }
        int alarmId = intent.getIntExtra("alarm_id", -1);
        String title = intent.getStringExtra("title");
        if (title == null) {
            title = "该吃药啦";
        }
        String body = intent.getStringExtra("body");
        if (body == null) {
            body = "";
        }
        String medicationName = intent.getStringExtra("medication_name");
        if (medicationName == null) {
            medicationName = "服药提醒";
        }
        String scheduleTime = intent.getStringExtra("schedule_time");
        if (scheduleTime == null) {
            scheduleTime = "";
        }
        // Hour 8 and minute 0 are used only when the extras are missing. Hour, minute and
        // frequency go only to rescheduling and are not sent to the service.
        int hour = intent.getIntExtra("hour", 8);
        int minute = intent.getIntExtra("minute", 0);
        String frequency = intent.getStringExtra("frequency");
        if (frequency == null) {
            frequency = "DAILY";
        }
        Log.i("medication_alarm", "fire id=" + alarmId + " name=" + medicationName + " time=" + scheduleTime);
        Intent serviceIntent = new Intent(context, MedicationAlarmService.class);
        serviceIntent.setAction(MedicationAlarmService.ACTION_START);
        serviceIntent.putExtra("alarm_id", alarmId);
        serviceIntent.putExtra("title", title);
        serviceIntent.putExtra("body", body);
        serviceIntent.putExtra("medication_name", medicationName);
        serviceIntent.putExtra("schedule_time", scheduleTime);
        try {
            // On Android O and later the service must call startForeground promptly after
            // startForegroundService, which its onStartCommand does before playing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            // If the start is refused, the alarm still sounds through the player, but without the
            // service's notification or a stop action.
            Log.e("medication_alarm", "startForegroundService failed: " + e);
            try {
                MedicationAlarmPlayer.INSTANCE.playAlarm(context);
            } catch (Exception ignored) {
            }
        }
        // Rescheduling runs after the start attempt, whether or not it succeeded. A missing id of
        // -1 and any id below 7400 are not rescheduled here.
        if (alarmId >= 7400) {
            MedicationAlarmScheduler.INSTANCE.scheduleAlarm(context, alarmId, title, body, medicationName, scheduleTime, hour, minute, frequency);
        }
    }
}
