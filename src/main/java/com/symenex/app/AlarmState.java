/*
 * Holds the one alarm that is pending or ringing in three static volatile fields, shared across
 * the process. The ringing service and the activity's intent capture both write it through
 * setPendingAlarm, and both the service's stop path and the Flutter "stop" call empty it with
 * clear. Flutter reads it back as a map that exists only while an id is set.
 */
package com.symenex.app;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AlarmState {

    @NotNull
    public static final AlarmState INSTANCE = new AlarmState();

    @Nullable
    public static volatile Integer alarmId;

    @Nullable
    public static volatile String medicationName;

    @Nullable
    public static volatile String scheduleTime;

    public final void clear() {
        alarmId = null;
        medicationName = null;
        scheduleTime = null;
    }

    @Nullable
    public final Integer getAlarmId() {
        return alarmId;
    }

    @Nullable
    public final Map<String, Object> getPendingAlarm() {
        return buildPendingAlarmMap();
    }

    @Nullable
    public final String getMedicationName() {
        return medicationName;
    }

    @Nullable
    public final String getScheduleTime() {
        return scheduleTime;
    }

    @Nullable
    public final Map<String, Object> buildPendingAlarmMap() {
        // The id is read once into a local, so the null check and the value put into the map are
        // the same even if clear runs on another thread meanwhile.
        Integer id = alarmId;
        if (id != null) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", id);
            map.put("medicationName", medicationName);
            map.put("scheduleTime", scheduleTime);
            // The ringing flag comes from the service, not from this state, so an alarm captured
            // from a notification tap can appear here with ringing false.
            map.put("ringing", MedicationAlarmService.companion.isRinging());
            return map;
        }
        return null;
    }

    public final void setPendingAlarm(int alarmId, @Nullable String medicationName, @Nullable String scheduleTime) {
        AlarmState.alarmId = alarmId;
        AlarmState.medicationName = medicationName;
        AlarmState.scheduleTime = scheduleTime;
    }
}
