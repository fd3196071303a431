/*
 * Holds transient audio focus for a call: pause requests it only while other music plays and keeps
 * the request, and giveBack abandons that same request so the paused player may resume.
 */
package dev.symebex.ze.attention

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log

/**
 * Asks whatever else is playing to pause for a call, with transient focus so
 * it can go on once the focus is given back.
 */
class OtherSound(context: Context) {

    private val audio = context.getSystemService(AudioManager::class.java)

    /** Remembered, or [giveBack] has nothing to give back. */
    private var request: AudioFocusRequest? = null

    fun pause() {
        // A second request is skipped while one is held, and nothing is asked when no music is
        // active.
        if (request != null || !audio.isMusicActive) return

        val asked = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build(),
            )
            .build()
        val granted = audio.requestAudioFocus(asked) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.i("Ze", "asked the other app to pause: granted=$granted")
        // A refused request is not kept, so giveBack then does nothing.
        if (granted) request = asked
    }

    fun giveBack() {
        request?.let(audio::abandonAudioFocusRequest)
        request = null
    }
}
