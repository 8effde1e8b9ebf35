/*
 * Launches MainActivity under Robolectric and talks to it only through its Flutter engine's
 * messenger. The tests check the channels it registers, the native log bridge, and how a ring
 * intent becomes a pending alarm for Dart.
 */
package com.symenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The Flutter bridge, through MainActivity as the stand-in host creates it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The pending alarm lives in a shared singleton, so each test starts without one.
     */
    @Before
    public void clearAlarm() {
        AlarmState.INSTANCE.clear();
    }

    private static BinaryMessenger messenger(ActivityController<MainActivity> controller) {
        return controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @Test
    public void launchRegistersBothChannelsAndNativeLogLogs() {
        // setup takes the activity through create, start and resume, after which the alarm channel
        // has a handler.
        BinaryMessenger messenger = messenger(Robolectric.buildActivity(MainActivity.class).setup());
        assertTrue(messenger.hasHandler("com.symenex.app/medication_alarm"));

        // The log method writes its argument under the tag flutter at INFO level and replies with
        // a null success. Any other method on this channel, such as warn, is not implemented.
        BinaryMessenger.Reply reply = messenger.send("com.symenex.app/native_log", "log", "服药 ok");
        assertEquals("success null", reply.toString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("flutter");
        assertEquals("服药 ok", logs.get(logs.size() - 1).msg);
        assertEquals(Log.INFO, logs.get(logs.size() - 1).type);
        assertTrue(messenger.send("com.symenex.app/native_log", "warn", "x").notImplemented);
    }

    @Test
    public void openRingIntentIsCapturedAndANewOneIsPushedToDart() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("open_medication_ring", true).putExtra("alarm_id", 7401).putExtra("medication_name", "阿司匹林").putExtra("schedule_time", "08:00");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        BinaryMessenger messenger = messenger(controller);
        // The launch intent's extras come back as a map keyed id, medicationName and scheduleTime.
        Map<?, ?> pending = (Map<?, ?>) messenger.send("com.symenex.app/medication_alarm", "getPendingAlarm", null).value;
        assertEquals(7401, pending.get("id"));
        assertEquals("阿司匹林", pending.get("medicationName"));
        assertEquals("08:00", pending.get("scheduleTime"));

        // Cleared so the count below holds only what the new intent pushed.
        messenger.sentToDart.clear();
        controller.newIntent(new Intent().putExtra("open_medication_ring", true).putExtra("alarm_id", 7402).putExtra("medication_name", "维生素"));
        assertEquals(1, messenger.sentToDart.size());
        // The new intent pushes exactly one onAlarmPending message, carrying its id and name,
        // without Dart having to ask.
        assertTrue(messenger.sentToDart.get(0), messenger.sentToDart.get(0).startsWith("com.symenex.app/medication_alarm onAlarmPending {id=7402, medicationName=维生素"));

        // A stopped alarm stays stopped though the activity's intent still is the ring intent.
        messenger.send("com.symenex.app/medication_alarm", "stop", null);
        assertNull(messenger.send("com.symenex.app/medication_alarm", "getPendingAlarm", null).value);
    }
}
