/*
 * Drives the app from a script. Each non-blank line of the calls file that does not start with #
 * does one of three things: it fires a scheduled alarm, delivers a new intent to the running
 * MainActivity, or sends a method call on one of the app's channels. After every line the test
 * runs the service starts the app queued. It then prints what was sent to Dart, the scheduled
 * alarms and the posted notifications, so the output shows the state each call leaves behind. One
 * activity and one messenger serve the whole script.
 */
package com.symenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start example: Robolectric hosts the app, and this class plays Android's part and the Dart
 * UI's part, reading the calls file named by -Dcalls (see the README). Its name keeps it out of
 * the test command's run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    /**
     * Null until the app first asks for a service start.
     */
    private MedicationAlarmService service;

    /**
     * Raised before each onStartCommand, so every start gets a new id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to standard output, between the script's own lines.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // What a device gives: its alarm sound, which Robolectric's MediaPlayer only knows when told.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).create().start().resume();
        // Calls and replies pass through this messenger; its sentToDart list collects what the app
        // pushes to Dart.
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The line is split into at most three parts, so the JSON arguments may contain
            // spaces. For medication_alarm cancel {"id": 7400}, parts[0] is the channel suffix,
            // parts[1] the method and parts[2] the JSON.
            String[] parts = line.split(" ", 3);
            if (parts[0].equals("fire")) {
                // Collections.min picks the smallest alarm by ScheduledAlarm's own ordering, and
                // throws when none is scheduled. Idling the main looper then delivers the fired
                // broadcast to the receiver.
                alarms.fireAlarm(Collections.min(alarms.getScheduledAlarms()));
                shadowOf(Looper.getMainLooper()).idle();
            } else if (parts[0].equals("open")) {
                Intent intent = new Intent(app, MainActivity.class);
                // substring(5) drops the word open and the space after it; the rest must be one
                // JSON object of extras.
                Map<?, ?> extras = (Map<?, ?>) fromJson(new JSONTokener(line.substring(5)).nextValue());
                for (Map.Entry<?, ?> extra : extras.entrySet()) {
                    String key = (String) extra.getKey();
                    Object value = extra.getValue();
                    // Booleans and whole numbers that JSONTokener made into Integer keep their
                    // types; anything else, such as a Long, a Double or a nested value, is put in
                    // its string form. For {"open_medication_ring": true, "alarm_id": 7401} both
                    // extras keep their types.
                    if (value instanceof Boolean) {
                        intent.putExtra(key, (boolean) (Boolean) value);
                    } else if (value instanceof Integer) {
                        intent.putExtra(key, (int) (Integer) value);
                    } else {
                        intent.putExtra(key, String.valueOf(value));
                    }
                }
                // Hands the intent to the activity that is already running rather than starting
                // another one.
                controller.newIntent(intent);
            } else {
                // Without a third part the call carries null arguments.
                Object arguments = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                System.out.println("< " + messenger.send("com.symenex.app/" + parts[0], parts[1], arguments));
            }
            // Services started by this line run before the output, so the notifications and alarms
            // they leave are printed with this line.
            runServiceStarts(app);
            for (String sent : messenger.sentToDart) {
                System.out.println("  to Dart: " + sent);
            }
            // Cleared so each line prints only the messages it caused.
            messenger.sentToDart.clear();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // The request code is the alarm id that the scheduler gave the PendingIntent.
                System.out.println("  alarm: id=" + shadowOf(alarm.operation).getRequestCode() + " at=" + alarm.triggerAtTime + " (" + new Date(alarm.triggerAtTime) + ")");
            }
            for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                List<CharSequence> actions = new ArrayList<>();
                for (Notification.Action action : notification.actions) {
                    actions.add(action.title);
                }
                System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | actions " + actions);
            }
        }
    }

    /** Every service start the app asked for reaches one service, so a later stop finds the ring. */
    private void runServiceStarts(Application app) {
        Intent intent;
        // Polls until the queue is empty, so starts queued during an earlier onStartCommand also
        // run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.setupService(MedicationAlarmService.class);
            }
            Log.i("medication_alarm", "service start " + intent.getAction());
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** As Flutter delivers JSON values: objects as Maps, whole numbers as Integer or Long. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes a plain null; strings, booleans and numbers pass through as
        // JSONTokener made them.
        return value == JSONObject.NULL ? null : value;
    }
}
