package app.medication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.symenex.app.MainActivity;
import com.symenex.app.MedicationAlarmReceiver;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

/**
 * Sets and cancels the medication alarms in AlarmManager. Each alarm is an alarm clock whose
 * operation is a broadcast to MedicationAlarmReceiver; its request code is the alarm id, so one id
 * is one alarm.
 */
public final class MedicationAlarmScheduler {

    @NotNull
    public static final MedicationAlarmScheduler INSTANCE = new MedicationAlarmScheduler();

    @NotNull
    public static final String ACTION_FIRE = "com.symenex.app.action.MEDICATION_ALARM_FIRE";

    private MedicationAlarmScheduler() {
    }

    /**
     * Extras do not take part in a PendingIntent's identity, so the same id always names the same
     * alarm, and FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE (as the service uses) gives it the new extras.
     */
    private final PendingIntent firePendingIntent(Context context, int id, Intent intent) {
        intent.setClass(context, MedicationAlarmReceiver.class);
        intent.setAction(ACTION_FIRE);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * An alarm clock rather than an inexact alarm, so Doze and the makers' battery savers let it
     * ring on time. Returns false when the system refuses it, as it does without the exact-alarm
     * permission.
     */
    public final boolean scheduleAlarmClock(@NotNull Context context, int id, long triggerAtMillis, @NotNull String title, @NotNull String body, @NotNull String medicationName, @NotNull String scheduleTime, int hour, int minute, @NotNull String frequency) {
        Intent intent = new Intent();
        intent.putExtra("alarm_id", id);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("medication_name", medicationName);
        intent.putExtra("schedule_time", scheduleTime);
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minute);
        intent.putExtra("frequency", frequency);
        PendingIntent operation = firePendingIntent(context, id, intent);
        // The launcher's action keeps this apart from the notification's open-ring PendingIntent,
        // which has the same request code; sharing it would overwrite the ringing alarm's extras.
        Intent showIntent = new Intent(context, MainActivity.class);
        showIntent.setAction(Intent.ACTION_MAIN);
        PendingIntent show = PendingIntent.getActivity(context, id, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, show), operation);
            Log.i("medication_alarm", "scheduled id=" + id + " at=" + triggerAtMillis + " name=" + medicationName);
            return true;
        } catch (SecurityException e) {
            Log.e("medication_alarm", "setAlarmClock refused id=" + id + ": " + e);
            return false;
        }
    }

    /** Sets the alarm again at its next time; the receiver calls it once an alarm has fired. */
    public final void scheduleAlarm(@NotNull Context context, int id, @NotNull String title, @NotNull String body, @NotNull String medicationName, @NotNull String scheduleTime, int hour, int minute, @NotNull String frequency) {
        scheduleAlarmClock(context, id, nextTriggerTime(hour, minute, frequency, System.currentTimeMillis()), title, body, medicationName, scheduleTime, hour, minute, frequency);
    }

    /**
     * The first hour:minute in the device's time zone strictly after nowMillis. DAILY is the only
     * frequency the app sends, so every frequency repeats each day.
     */
    public final long nextTriggerTime(int hour, int minute, @NotNull String frequency, long nowMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowMillis);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= nowMillis) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    /** Default arguments: mask bit 8 takes the current time for nowMillis. */
    public static /* synthetic */ long nextTriggerTime$default(MedicationAlarmScheduler medicationAlarmScheduler, int hour, int minute, String frequency, long nowMillis, int mask, Object obj) {
        if ((mask & 8) != 0) {
            nowMillis = System.currentTimeMillis();
        }
        return medicationAlarmScheduler.nextTriggerTime(hour, minute, frequency, nowMillis);
    }

    public final void cancelAlarm(@NotNull Context context, int id) {
        context.getSystemService(AlarmManager.class).cancel(firePendingIntent(context, id, new Intent()));
        Log.i("medication_alarm", "cancelled id=" + id);
    }

    public final void cancelAlarms(@NotNull Context context, int idBase, int maxSlots) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        for (int i = 0; i < maxSlots; i++) {
            alarmManager.cancel(firePendingIntent(context, idBase + i, new Intent()));
        }
        Log.i("medication_alarm", "cancelled ids " + idBase + ".." + (idBase + maxSlots - 1));
    }
}
