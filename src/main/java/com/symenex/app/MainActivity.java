/*
 * Bridges the Flutter UI to the native medication alarm code through two method channels, a log
 * channel and an alarm channel. Alarm calls are dispatched by method name to the scheduler, the
 * player, the service control and the OEM settings helpers, and each reply goes back through the
 * Result. The activity also reads alarm details from launch and new intents into AlarmState.
 * Whenever the Flutter engine is configured or a new intent arrives, it pushes any pending alarm
 * to Flutter as "onAlarmPending". Flutter can also pull the pending alarm on demand with
 * "getPendingAlarm".
 */
package com.symenex.app;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.ryanheise.audioservice.AudioServiceActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import app.medication.MedicationAlarmPlayer;
import app.medication.MedicationAlarmScheduler;
import app.medication.OemSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MainActivity extends AudioServiceActivity {

    /**
     * Set in configureFlutterEngine and used by notifyFlutterPendingAlarm; while it is null,
     * pushes to Flutter are skipped.
     */
    @Nullable
    public MethodChannel medicationChannel;

    /**
     * Writes Flutter's "log" messages to the Android log under the tag "flutter". A non-string
     * argument logs an empty line, and every other method name is answered with notImplemented.
     */
    public static final void handleNativeLog(MethodCall call, MethodChannel.Result result) {
        if (Intrinsics.areEqual(call.method, "log")) {
            Object arguments = call.arguments;
            String message;
            if (arguments instanceof String) {
                message = (String) arguments;
            } else {
                message = null;
            }
            Log.i("flutter", message != null ? message : "");
            result.success(null);
            return;
        }
        result.notImplemented();
    }

    /**
     * Answers every alarm-channel call exactly once. Each case replies either success,
     * error("bad_args", ...) or falls through to notImplemented, and malformed arguments never
     * throw here because every value is type-checked before use.
     */
    public static final void handleMedicationAlarmCall(MainActivity mainActivity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // A null method name skips the switch and ends in notImplemented.
        if (method != null) {
            switch (method) {
                case "oemBrand":
                    result.success(OemSettings.INSTANCE.oemBrand());
                    return;
                case "cancel": {
                    // cancel accepts either a bare number or a map with an "id" entry, so 7401 and
                    // {"id": 7401} both cancel id 7401.
                    Object arguments = call.arguments;
                    Number argNumber;
                    if (arguments instanceof Number) {
                        argNumber = (Number) arguments;
                    } else {
                        argNumber = null;
                    }
                    Integer alarmId;
                    if (argNumber != null) {
                        // intValue narrows any Number, so a double 7401.9 becomes 7401 and a long
                        // outside the int range wraps around.
                        alarmId = argNumber.intValue();
                    } else {
                        Map map;
                        if (arguments instanceof Map) {
                            map = (Map) arguments;
                        } else {
                            map = null;
                        }
                        Object idValue;
                        if (map != null) {
                            idValue = map.get("id");
                        } else {
                            idValue = null;
                        }
                        Number idNumber;
                        if (idValue instanceof Number) {
                            idNumber = (Number) idValue;
                        } else {
                            idNumber = null;
                        }
                        if (idNumber != null) {
                            alarmId = idNumber.intValue();
                        } else {
                            alarmId = null;
                        }
                    }
                    // A missing id, a non-numeric id and a map without "id" all end here, and
                    // nothing is cancelled.
                    if (alarmId == null) {
                        result.error("bad_args", "cancel requires id", null);
                        return;
                    }
                    MedicationAlarmScheduler.INSTANCE.cancelAlarm(mainActivity, alarmId);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "schedule": {
                    // schedule needs a map with numeric id, triggerAtMillis, hour and minute. The
                    // string fields are optional and fall back to defaults.
                    Object arguments = call.arguments;
                    Map map;
                    if (arguments instanceof Map) {
                        map = (Map) arguments;
                    } else {
                        map = null;
                    }
                    if (map == null) {
                        result.error("bad_args", "schedule requires map", null);
                        return;
                    }
                    Object idValue = map.get("id");
                    Number idNumber;
                    if (idValue instanceof Number) {
                        idNumber = (Number) idValue;
                    } else {
                        idNumber = null;
                    }
                    Integer alarmId;
                    if (idNumber != null) {
                        alarmId = idNumber.intValue();
                    } else {
                        alarmId = null;
                    }
                    Object triggerValue = map.get("triggerAtMillis");
                    Number triggerNumber;
                    if (triggerValue instanceof Number) {
                        triggerNumber = (Number) triggerValue;
                    } else {
                        triggerNumber = null;
                    }
                    Long triggerAtMillis;
                    if (triggerNumber != null) {
                        triggerAtMillis = triggerNumber.longValue();
                    } else {
                        triggerAtMillis = null;
                    }
                    Object hourValue = map.get("hour");
                    Number hourNumber;
                    if (hourValue instanceof Number) {
                        hourNumber = (Number) hourValue;
                    } else {
                        hourNumber = null;
                    }
                    Integer hour;
                    if (hourNumber != null) {
                        hour = hourNumber.intValue();
                    } else {
                        hour = null;
                    }
                    Object minuteValue = map.get("minute");
                    Number minuteNumber;
                    if (minuteValue instanceof Number) {
                        minuteNumber = (Number) minuteValue;
                    } else {
                        minuteNumber = null;
                    }
                    Integer minute;
                    if (minuteNumber != null) {
                        minute = minuteNumber.intValue();
                    } else {
                        minute = null;
                    }
                    // All four numbers must be present; a single missing or non-numeric one sends
                    // the bad_args error.
                    if (alarmId != null && triggerAtMillis != null && hour != null && minute != null) {
                        Object titleValue = map.get("title");
                        String title;
                        if (titleValue instanceof String) {
                            title = (String) titleValue;
                        } else {
                            title = null;
                        }
                        if (title == null) {
                            // The same default title, body, medication name and frequency are used
                            // by the alarm receiver, so an alarm scheduled without these fields
                            // reads the same when it fires.
                            title = "该吃药啦";
                        }
                        Object bodyValue = map.get("body");
                        String body;
                        if (bodyValue instanceof String) {
                            body = (String) bodyValue;
                        } else {
                            body = null;
                        }
                        if (body == null) {
                            body = "";
                        }
                        Object nameValue = map.get("medicationName");
                        String medicationName;
                        if (nameValue instanceof String) {
                            medicationName = (String) nameValue;
                        } else {
                            medicationName = null;
                        }
                        if (medicationName == null) {
                            medicationName = "服药提醒";
                        }
                        Object timeValue = map.get("scheduleTime");
                        String scheduleTime;
                        if (timeValue instanceof String) {
                            scheduleTime = (String) timeValue;
                        } else {
                            scheduleTime = null;
                        }
                        if (scheduleTime == null) {
                            scheduleTime = "";
                        }
                        Object frequencyValue = map.get("frequency");
                        String frequency;
                        if (frequencyValue instanceof String) {
                            frequency = (String) frequencyValue;
                        } else {
                            frequency = null;
                        }
                        if (frequency == null) {
                            frequency = "DAILY";
                        }
                        // The reply is whatever scheduleAlarmClock returns, passed to Flutter
                        // unchanged.
                        result.success(MedicationAlarmScheduler.INSTANCE.scheduleAlarmClock(mainActivity, alarmId, triggerAtMillis, title, body, medicationName, scheduleTime, hour, minute, frequency));
                        return;
                    }
                    result.error("bad_args", "missing id/triggerAt/hour/minute", null);
                    return;
                }
                case "openBatteryOptimizationSettings":
                    result.success(OemSettings.INSTANCE.openBatteryOptimizationSettings(mainActivity));
                    return;
                case "openBackgroundPopupSettings":
                    result.success(OemSettings.INSTANCE.openBackgroundPopupSettings(mainActivity));
                    return;
                case "openAutostartSettings":
                    result.success(OemSettings.INSTANCE.openAutostartSettings(mainActivity));
                    return;
                // Playback is stopped here directly as well as through the service. If the service
                // cannot be started and is only stopped, its stop path does not run.
                case "stop":
                    // mask 2: the boolean argument takes its default value
                    MedicationAlarmPlayer.stopPlayback$default(MedicationAlarmPlayer.INSTANCE, mainActivity, false, 2, null);
                    MedicationAlarmService.companion.stopService(mainActivity);
                    // Clearing here makes a following getPendingAlarm return null even when the
                    // service's own stopRinging, which also clears, never runs.
                    AlarmState.INSTANCE.clear();
                    result.success(Boolean.TRUE);
                    return;
                case "start":
                    // Lets the hardware volume keys adjust the music stream while this activity is
                    // in front.
                    mainActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    // Plays in-process through the player, without starting the service or
                    // touching AlarmState.
                    MedicationAlarmPlayer.INSTANCE.playAlarm(mainActivity);
                    result.success(Boolean.TRUE);
                    return;
                case "requestIgnoreBatteryOptimizations":
                    result.success(OemSettings.INSTANCE.requestIgnoreBatteryOptimizations(mainActivity));
                    return;
                case "cancelAll": {
                    // cancelAll takes an optional map; with no arguments it cancels using idBase
                    // 7400 and maxSlots 64.
                    Object arguments = call.arguments;
                    Map map;
                    if (arguments instanceof Map) {
                        map = (Map) arguments;
                    } else {
                        map = null;
                    }
                    Object idBaseValue;
                    if (map != null) {
                        idBaseValue = map.get("idBase");
                    } else {
                        idBaseValue = null;
                    }
                    Number idBaseNumber;
                    if (idBaseValue instanceof Number) {
                        idBaseNumber = (Number) idBaseValue;
                    } else {
                        idBaseNumber = null;
                    }
                    // A non-numeric idBase falls back to 7400 just like a missing one, and the
                    // same holds for maxSlots with 64.
                    int idBase = idBaseNumber != null ? idBaseNumber.intValue() : 7400;
                    Object maxSlotsValue;
                    if (map != null) {
                        maxSlotsValue = map.get("maxSlots");
                    } else {
                        maxSlotsValue = null;
                    }
                    Number maxSlotsNumber;
                    if (maxSlotsValue instanceof Number) {
                        maxSlotsNumber = (Number) maxSlotsValue;
                    } else {
                        maxSlotsNumber = null;
                    }
                    int maxSlots = maxSlotsNumber != null ? maxSlotsNumber.intValue() : 64;
                    MedicationAlarmScheduler.INSTANCE.cancelAlarms(mainActivity, idBase, maxSlots);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "nextTriggerAtMillis": {
                    // Computes the next trigger time for a given hour and minute without
                    // scheduling anything.
                    Object arguments = call.arguments;
                    Map map;
                    if (arguments instanceof Map) {
                        map = (Map) arguments;
                    } else {
                        map = null;
                    }
                    Object hourValue;
                    if (map != null) {
                        hourValue = map.get("hour");
                    } else {
                        hourValue = null;
                    }
                    Number hourNumber;
                    if (hourValue instanceof Number) {
                        hourNumber = (Number) hourValue;
                    } else {
                        hourNumber = null;
                    }
                    Integer hour;
                    if (hourNumber != null) {
                        hour = hourNumber.intValue();
                    } else {
                        hour = null;
                    }
                    Object minuteValue;
                    if (map != null) {
                        minuteValue = map.get("minute");
                    } else {
                        minuteValue = null;
                    }
                    Number minuteNumber;
                    if (minuteValue instanceof Number) {
                        minuteNumber = (Number) minuteValue;
                    } else {
                        minuteNumber = null;
                    }
                    Integer minute;
                    if (minuteNumber != null) {
                        minute = minuteNumber.intValue();
                    } else {
                        minute = null;
                    }
                    if (hour != null && minute != null) {
                        // The map cannot be null here, because hour and minute were both read from
                        // it.
                        Object frequencyValue = map.get("frequency");
                        String frequency;
                        if (frequencyValue instanceof String) {
                            frequency = (String) frequencyValue;
                        } else {
                            frequency = null;
                        }
                        if (frequency == null) {
                            frequency = "DAILY";
                        }
                        // mask 8: the time argument takes its default value
                        result.success(MedicationAlarmScheduler.nextTriggerTime$default(MedicationAlarmScheduler.INSTANCE, hour, minute, frequency, 0L, 8, null));
                        return;
                    }
                    // Either value missing or non-numeric gives this error, including when there
                    // is no argument map at all.
                    result.error("bad_args", "hour/minute required", null);
                    return;
                }
                case "isRinging":
                    // Reports the service's ringing flag, which is false for alarms played through
                    // "start".
                    result.success(MedicationAlarmService.companion.isRinging());
                    return;
                case "oemGuideSteps":
                    result.success(OemSettings.INSTANCE.oemGuideSteps());
                    return;
                case "openAppDetails":
                    result.success(OemSettings.INSTANCE.openAppDetails(mainActivity));
                    return;
                case "getPendingAlarm":
                    // The current intent is checked again before answering. Because a captured
                    // intent loses its flag, this only records an alarm that was not yet captured
                    // and does not revive a stopped one.
                    mainActivity.captureOpenRingIntent(mainActivity.getIntent());
                    // Returns null when no alarm id is stored.
                    result.success(AlarmState.INSTANCE.getPendingAlarm());
                    return;
                case "isIgnoringBatteryOptimizations":
                    result.success(OemSettings.INSTANCE.isIgnoringBatteryOptimizations(mainActivity));
                    return;
                default:
                    break;
            }
        }
        // Reached for unknown names and for a null method name.
        result.notImplemented();
    }

    /**
     * Records the alarm only for intents flagged with open_medication_ring. Other launches leave
     * AlarmState untouched. The flag is removed once captured, so a getPendingAlarm after stop
     * does not bring the stopped alarm back.
     */
    public final void captureOpenRingIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("open_medication_ring", false)) {
            int alarmId = intent.getIntExtra("alarm_id", -1);
            String medicationName = intent.getStringExtra("medication_name");
            String scheduleTime = intent.getStringExtra("schedule_time");
            // An id of -1, meaning the extra was missing, or any other negative id is ignored, and
            // the flag then stays on the intent.
            if (alarmId >= 0) {
                AlarmState.INSTANCE.setPendingAlarm(alarmId, medicationName, scheduleTime);
                intent.removeExtra("open_medication_ring");
                Log.i("medication_alarm", "captured open-ring intent id=" + alarmId + " name=" + medicationName);
            }
        }
    }

    @Override
    public void configureFlutterEngine(@NotNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Log calls never touch the activity, so this handler does not capture it.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.symenex.app/native_log").setMethodCallHandler((call, result) -> handleNativeLog(call, result));
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.symenex.app/medication_alarm");
        channel.setMethodCallHandler((call, result) -> handleMedicationAlarmCall(this, call, result));
        // The channel is stored before the push below, since notifyFlutterPendingAlarm sends
        // through this field.
        this.medicationChannel = channel;
        // Pushes whatever AlarmState already holds at this point, such as an alarm recorded by the
        // ringing service, so Flutter learns of it as soon as the channel exists.
        notifyFlutterPendingAlarm();
    }

    /**
     * Sends "onAlarmPending" with the same map that getPendingAlarm returns. Nothing is sent when
     * no alarm is pending or the channel is not yet set.
     */
    public final void notifyFlutterPendingAlarm() {
        Map<String, Object> pendingAlarm = AlarmState.INSTANCE.buildPendingAlarmMap();
        if (pendingAlarm != null) {
            try {
                MethodChannel methodChannel = this.medicationChannel;
                if (methodChannel != null) {
                    methodChannel.invokeMethod("onAlarmPending", pendingAlarm);
                }
            } catch (Exception e) {
                Log.d("medication_alarm", "notifyFlutterPendingAlarm: " + e);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Records the alarm when the activity is created from a notification tap. Flutter gets it
        // later by push or pull.
        captureOpenRingIntent(getIntent());
    }

    @Override
    public void onNewIntent(@NotNull Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so a later getPendingAlarm reads this one rather than
        // the launch intent.
        setIntent(intent);
        // Capture comes before the push, so an alarm delivered to an already running activity
        // reaches Flutter at once.
        captureOpenRingIntent(intent);
        notifyFlutterPendingAlarm();
    }
}
