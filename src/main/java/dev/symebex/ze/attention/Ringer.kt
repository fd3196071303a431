/*
 * Plays a call's rings on the main looper: start clears any earlier call, loads the tone and rings
 * at once; each ring posts the next until RINGS are done, then stop releases everything. A failing
 * tone is dropped through silenced while vibration goes on, and stop ends a call early by removing
 * the posted rings.
 */
package dev.symebex.ze.attention

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import dev.symebex.ze.schedule.Light

/**
 * Rings a call: the light's tone through an alarm-usage AudioTrack and the
 * vibration motor, [RINGS] times, [RING_EVERY_MILLIS] apart.
 */
class Ringer(context: Context) {

    /** Null when there is no motor. */
    private val vibrator = context.getSystemService(Vibrator::class.java)?.takeIf { it.hasVibrator() }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Null when no tone is loaded. MODE_STATIC, so each ring after the first
     * replays it in place.
     */
    private var track: AudioTrack? = null

    fun start(light: Light, sound: Boolean, vibration: Boolean) {
        stop()
        if (sound) track = load(tone(light))
        // Nothing is scheduled when there is neither a loaded tone nor a motor to vibrate.
        if (track != null || (vibration && vibrator != null)) ring(1, vibration)
    }

    fun stop() {
        handler.removeCallbacksAndMessages(null)
        track?.release()
        track = null
        vibrator?.cancel()
    }

    private fun ring(time: Int, vibration: Boolean) {
        val playedIt = vibration && vibrator != null
        try {
            // A static track is rewound before it plays again.
            track?.let {
                // The first ring plays the freshly written data; later ones stop and reload it to
                // replay from the start.
                if (time > 1) {
                    it.stop()
                    it.reloadStaticData()
                }
                it.play()
            }
        } catch (threw: IllegalStateException) {
            // The call goes on with vibration alone once the tone fails.
            silenced(threw)
        }
        Log.i("Ze", "ring=$time of $RINGS sound=${track != null} vibration=$playedIt")
        if (playedIt) {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(VibrationEffect.createWaveform(BUZZES, -1), ALARM)
        }
        // Rings are RING_EVERY_MILLIS apart: the sixth starts 60 s after the first, and stop runs
        // 12 s later, at 72 s.
        handler.postDelayed({ if (time < RINGS) ring(time + 1, vibration) else stop() }, RING_EVERY_MILLIS)
    }

    /**
     * Mono 16-bit PCM at 44100 Hz, so the buffer is two bytes per sample and holds the whole tone.
     */
    private fun load(tone: ShortArray): AudioTrack? = try {
        AudioTrack.Builder()
            .setAudioAttributes(ALARM)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(tone.size * 2)
            .build()
            .also { it.write(tone, 0, tone.size) }
    } catch (failure: RuntimeException) {
        silenced(failure)
    }

    /** Drops the tone; the call goes on without sound. */
    private fun silenced(failure: RuntimeException): AudioTrack? {
        Log.w("Ze", "the tone cannot play: ${failure.javaClass.simpleName}")
        track?.release()
        track = null
        return null
    }

    private companion object {
        /**
         * Waits 0 ms, buzzes 700, pauses 500, buzzes 700; the -1 passed with it means no repeat.
         */
        val BUZZES = longArrayOf(0, 700, 500, 700)

        val ALARM: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }
}
