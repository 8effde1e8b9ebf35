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

/**
 * Receives the scheduled fire broadcast. It starts the ringing service and, for ids of 7400 and
 * above, schedules the next occurrence.
 */
public final class MedicationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@NotNull Context context, @Nullable Intent intent) {
        // Any other action, or a null intent, is ignored.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.symenex.app.action.MEDICATION_ALARM_FIRE")) {
            return;
        }
        int intExtra = intent.getIntExtra("alarm_id", -1);
        String stringExtra = intent.getStringExtra("title");
        if (stringExtra == null) {
            stringExtra = "该吃药啦";
        }
        String stringExtra2 = intent.getStringExtra("body");
        if (stringExtra2 == null) {
            stringExtra2 = "";
        }
        String stringExtra3 = intent.getStringExtra("medication_name");
        if (stringExtra3 == null) {
            stringExtra3 = "服药提醒";
        }
        String stringExtra4 = intent.getStringExtra("schedule_time");
        if (stringExtra4 == null) {
            stringExtra4 = "";
        }
        // hour, minute and frequency are used only for rescheduling and are not passed to the
        // service.
        int intExtra2 = intent.getIntExtra("hour", 8);
        int intExtra3 = intent.getIntExtra("minute", 0);
        String stringExtra5 = intent.getStringExtra("frequency");
        if (stringExtra5 == null) {
            stringExtra5 = "DAILY";
        }
        Log.i("medication_alarm", "fire id=" + intExtra + " name=" + stringExtra3 + " time=" + stringExtra4);
        Intent intent2 = new Intent(context, MedicationAlarmService.class);
        intent2.setAction(MedicationAlarmService.ACTION_START);
        intent2.putExtra("alarm_id", intExtra);
        intent2.putExtra("title", stringExtra);
        intent2.putExtra("body", stringExtra2);
        intent2.putExtra("medication_name", stringExtra3);
        intent2.putExtra("schedule_time", stringExtra4);
        try {
            // From API 26 a background app must use startForegroundService to start a service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent2);
            } else {
                context.startService(intent2);
            }
        } catch (Exception e) {
            // If the service cannot start, the sound is played directly so the dose is not silent,
            // though no notification is shown.
            Log.e("medication_alarm", "startForegroundService failed: " + e);
            try {
                MedicationAlarmPlayer.INSTANCE.playAlarm(context);
            } catch (Exception ignored) {
            }
        }
        // Runs even when starting the service failed. Ids below 7400, including -1 from a missing
        // extra, are never rescheduled.
        if (intExtra >= 7400) {
            MedicationAlarmScheduler.INSTANCE.scheduleAlarm(context, intExtra, stringExtra, stringExtra2, stringExtra3, stringExtra4, intExtra2, intExtra3, stringExtra5);
        }
    }
}
