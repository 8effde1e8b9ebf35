package app.medication;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plays the device's alarm sound in a loop until stopped. One player for the process, so the
 * service, the receiver's fallback and the Flutter handler all stop the same sound.
 */
public final class MedicationAlarmPlayer {

    @NotNull
    public static final MedicationAlarmPlayer INSTANCE = new MedicationAlarmPlayer();

    @Nullable
    public static volatile MediaPlayer player;

    /** The alarm keeps ringing whatever other apps do with the focus, so changes are ignored. */
    private static final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
    };

    private MedicationAlarmPlayer() {
    }

    /**
     * Never throws: the receiver and the service call it on paths that must not crash. Media usage
     * matches the mediaPlayback foreground service and the volume keys' music stream.
     */
    public final synchronized void playAlarm(@NotNull Context context) {
        stopPlayback(context, false);
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        try {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            context.getSystemService(AudioManager.class).requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            mediaPlayer.setAudioAttributes(attributes);
            mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e("medication_alarm", "playAlarm failed: " + e);
            stopPlayback(context, true);
        }
    }

    /** Harmless when nothing plays. */
    public final synchronized void stopPlayback(@NotNull Context context, boolean abandonFocus) {
        MediaPlayer mediaPlayer = player;
        player = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (abandonFocus) {
            context.getSystemService(AudioManager.class).abandonAudioFocus(focusListener);
        }
    }

    /** Default arguments: mask bit 2 gives abandonFocus its default, true. */
    public static /* synthetic */ void stopPlayback$default(MedicationAlarmPlayer medicationAlarmPlayer, Context context, boolean abandonFocus, int mask, Object obj) {
        if ((mask & 2) != 0) {
            abandonFocus = true;
        }
        medicationAlarmPlayer.stopPlayback(context, abandonFocus);
    }
}
