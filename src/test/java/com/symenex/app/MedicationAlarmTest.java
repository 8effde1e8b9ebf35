/*
 * Runs the alarm path from end to end under Robolectric. Each test launches MainActivity, sends
 * calls on the medication_alarm channel, and reads the outcome from the shadow AlarmManager, the
 * queued service starts, the notifications and the shared player. Firing is done by hand: fire
 * schedules an alarm and fires it, and the receiver then queues a service start. runServiceStarts
 * hands the queued starts to one MedicationAlarmService. AlarmState, the service's ringing flag
 * and the player are reset before each test, so no ring or pending alarm carries over from an
 * earlier one.
 */
package com.symenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import app.medication.MedicationAlarmPlayer;
import app.medication.MedicationAlarmScheduler;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Scheduling, firing, ringing and stopping, through MainActivity's channel as Dart calls it. */
@RunWith(RobolectricTestRunner.class)
public class MedicationAlarmTest {

    /**
     * A fixed trigger time; schedule hands it to the alarm clock unchanged, as the first test
     * asserts.
     */
    private static final long AT = 1798763400000L;

    private Application app;

    private BinaryMessenger messenger;

    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        // Resetting the shared state first means a ring left by an earlier test cannot show in
        // isRinging, getPendingAlarm or the player.
        AlarmState.INSTANCE.clear();
        MedicationAlarmService.ringing = false;
        app = RuntimeEnvironment.getApplication();
        MedicationAlarmPlayer.INSTANCE.stopPlayback(app, true);
        // The device's alarm sound, which Robolectric's MediaPlayer only knows when told.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    private BinaryMessenger.Reply call(String method, Object arguments) {
        return messenger.send("com.symenex.app/medication_alarm", method, arguments);
    }

    /**
     * The map has no title or frequency key, and schedule still accepts it. Every alarm built here
     * is set for 08:30.
     */
    private static Map<String, Object> alarm(int id, long triggerAtMillis) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("triggerAtMillis", triggerAtMillis);
        map.put("hour", 8);
        map.put("minute", 30);
        map.put("body", "饭后服用 1 片");
        map.put("medicationName", "阿司匹林");
        map.put("scheduleTime", "08:30");
        return map;
    }

    /**
     * Lists alarms by request code, which the scheduler sets to the alarm id.
     */
    private List<Integer> scheduledIds() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ids.add(shadowOf(alarm.operation).getRequestCode());
        }
        return ids;
    }

    /** Runs the service starts the app asked for on one service, as Android would. */
    private MedicationAlarmService runServiceStarts(MedicationAlarmService service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.setupService(MedicationAlarmService.class);
            }
            service.onStartCommand(intent, 0, 1);
        }
        return service;
    }

    /**
     * Fires the first scheduled alarm, so callers leave nothing else scheduled before it. Idling
     * the main looper lets the receiver handle the fired broadcast.
     */
    private void fire(int id) {
        assertEquals(Boolean.TRUE, call("schedule", alarm(id, AT)).value);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleSetsTheFireAlarmClockAndRejectsBadArguments() {
        assertEquals(Boolean.TRUE, call("schedule", alarm(7405, AT)).value);
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getScheduledAlarms().get(0);
        // The alarm clock carries the time it was given, not a recomputed one.
        assertEquals(AT, scheduled.getAlarmClockInfo().getTriggerTime());
        Intent fire = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(MedicationAlarmScheduler.ACTION_FIRE, fire.getAction());
        assertEquals(MedicationAlarmReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals(7405, fire.getIntExtra("alarm_id", -1));
        assertEquals("阿司匹林", fire.getStringExtra("medication_name"));
        assertEquals(30, fire.getIntExtra("minute", -1));

        Map<String, Object> noMinute = alarm(7406, AT);
        noMinute.remove("minute");
        // A map without minute and a bare number are both rejected with bad_args, and neither
        // leaves an alarm behind.
        assertEquals("bad_args", call("schedule", noMinute).errorCode);
        assertEquals("bad_args", call("schedule", 7406).errorCode);
        assertEquals(List.of(7405), scheduledIds());
    }

    @Test
    public void cancelTakesANumberOrAnIdMap() {
        call("schedule", alarm(7400, AT));
        call("schedule", alarm(7401, AT));
        call("schedule", alarm(7402, AT));
        // cancel accepts a bare int or a map with an id and answers true; the same id written as a
        // string is rejected.
        assertEquals(Boolean.TRUE, call("cancel", 7400).value);
        assertEquals(Boolean.TRUE, call("cancel", Map.of("id", 7401)).value);
        assertEquals("bad_args", call("cancel", "7402").errorCode);
        assertEquals(List.of(7402), scheduledIds());
    }

    @Test
    public void cancelAllClearsTheDefaultOrTheGivenRange() {
        for (int id : new int[] {7399, 7400, 7463, 7464, 100, 101}) {
            call("schedule", alarm(id, AT));
        }
        call("cancelAll", null);
        // The default range is expected to cover 7400 through 7463: both ends are cancelled, 7399
        // and 7464 stay, and ids far below are untouched.
        assertEquals(List.of(7399, 7464, 100, 101), scheduledIds());
        // With idBase 100 and maxSlots 1 the scheduler's loop runs once, so only id 100 is
        // cancelled.
        call("cancelAll", Map.of("idBase", 100, "maxSlots", 1));
        assertEquals(List.of(7399, 7464, 101), scheduledIds());
    }

    @Test
    public void nextTriggerIsTheFirstTimeStrictlyAfterNow() {
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.DECEMBER, 16, 8, 30, 0);
        now.set(Calendar.MILLISECOND, 0);
        long at0830 = now.getTimeInMillis();
        // One millisecond before 08:30 gives 08:30 the same day. At exactly 08:30 the candidate is
        // not after now, so a day of 86400000 ms is added.
        assertEquals(at0830, MedicationAlarmScheduler.INSTANCE.nextTriggerTime(8, 30, "DAILY", at0830 - 1));
        assertEquals(at0830 + 86400000L, MedicationAlarmScheduler.INSTANCE.nextTriggerTime(8, 30, "DAILY", at0830));

        long before = System.currentTimeMillis();
        Calendar next = Calendar.getInstance();
        // Through the channel the current time is used, so the answer falls within the next 24
        // hours, at 21:05.
        next.setTimeInMillis((Long) call("nextTriggerAtMillis", Map.of("hour", 21, "minute", 5)).value);
        assertTrue(next.getTimeInMillis() > before && next.getTimeInMillis() <= before + 86400000L);
        assertEquals(21, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, next.get(Calendar.MINUTE));
        // A map without hour is rejected.
        assertEquals("bad_args", call("nextTriggerAtMillis", Map.of("minute", 5)).errorCode);
    }

    @Test
    public void firedAlarmStartsTheServiceAndOnlyIdsFrom7400AreRescheduled() {
        fire(7400);
        // The receiver turns the fire broadcast into a service start with ACTION_START and copies
        // the alarm's extras onto it.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MedicationAlarmService.ACTION_START, start.getAction());
        assertEquals(7400, start.getIntExtra("alarm_id", -1));
        assertEquals("阿司匹林", start.getStringExtra("medication_name"));
        assertEquals("08:30", start.getStringExtra("schedule_time"));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getScheduledAlarms().get(0);
        // The receiver has already set the same id again for its next 08:30.
        assertEquals(MedicationAlarmScheduler.INSTANCE.nextTriggerTime(8, 30, "DAILY", System.currentTimeMillis()), next.triggerAtTime);
        // Cancelled so that fire(12) finds its own alarm first in the list.
        call("cancel", 7400);

        fire(12);
        assertEquals(12, shadowOf(app).getNextStartedService().getIntExtra("alarm_id", -1));
        // An id below 7400 fires but sets no next alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Any action other than the fire action is ignored, and no service start is queued.
        new MedicationAlarmReceiver().onReceive(app, new Intent("com.symenex.app.action.OTHER").putExtra("alarm_id", 7400));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Stopped means all of these: no player, the service stopped itself, no notification is left,
     * nothing rings and no alarm is pending.
     */
    private void assertStopped(MedicationAlarmService service) {
        assertNull(MedicationAlarmPlayer.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(Boolean.FALSE, call("isRinging", null).value);
        assertNull(call("getPendingAlarm", null).value);
    }

    @Test
    public void serviceRingsUntilTheStopActionOrTheStopCall() throws Exception {
        fire(7400);
        MedicationAlarmService service = runServiceStarts(null);
        // The foreground notification carries the channel, the title, the big text and a stop
        // action. Its content intent reopens MainActivity with open_medication_ring set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(MedicationAlarmService.CHANNEL_ID, notification.getChannelId());
        assertEquals("该吃药啦", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("饭后服用 1 片", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("关闭闹钟", notification.actions[0].title);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("open_medication_ring", false));
        assertEquals(Boolean.TRUE, call("isRinging", null).value);
        assertTrue(MedicationAlarmPlayer.player.isPlaying());
        assertEquals(Map.of("id", 7400, "medicationName", "阿司匹林", "scheduleTime", "08:30", "ringing", true), call("getPendingAlarm", null).value);

        // Sending the action's PendingIntent only queues a service start; runServiceStarts then
        // delivers it to the ringing service.
        notification.actions[0].actionIntent.send();
        runServiceStarts(service);
        assertStopped(service);

        // The receiver rescheduled 7400 on the first fire, so that next alarm is the one fired
        // here.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        service = runServiceStarts(null);
        assertEquals(Boolean.TRUE, call("isRinging", null).value);
        // The stop call is answered true; the service finishes stopping once the queued starts run
        // on the next line.
        assertEquals(Boolean.TRUE, call("stop", null).value);
        runServiceStarts(service);
        assertStopped(service);
    }

    @Test
    public void startPlaysWithoutTheService() {
        // start plays the alarm sound directly through the player. No service start is queued, and
        // isRinging stays false.
        assertEquals(Boolean.TRUE, call("start", null).value);
        assertTrue(MedicationAlarmPlayer.player.isPlaying());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Boolean.FALSE, call("isRinging", null).value);
    }
}
