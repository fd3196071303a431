/*
 * Synthesizes the chime for a light as 16-bit samples. Each pitch is rendered by bell for
 * NOTE_SECONDS. Notes start NOTE_EVERY apart and overlap. They are summed into a double buffer,
 * then scaled by LOUDNESS and truncated to shorts.
 */
package dev.symebex.ze.attention

import dev.symebex.ze.schedule.Light
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

/**
 * A synthesized bell tone for each light: three rising notes for green, two for any other.
 * Mono 16-bit PCM at [SAMPLE_RATE].
 */
fun tone(light: Light): ShortArray {
  val notes =
    when (light) {
      Light.GREEN -> listOf(C_HI, E_HI, G_HI)
      else -> listOf(G_LO, C_HI)
    }
  // The length covers the last note's start plus its full duration: green gives (2 × 0.32 + 1.1) ×
  // 44100 = 76734 frames, any other light gives (0.32 + 1.1) × 44100 = 62622.
  val frames = ((notes.size - 1) * NOTE_EVERY + NOTE_SECONDS) * SAMPLE_RATE
  val mix = DoubleArray(frames.toInt())
  notes.forEachIndexed { note, pitch ->
    val start = (note * NOTE_EVERY * SAMPLE_RATE).toInt()
    for (frame in 0 until (NOTE_SECONDS * SAMPLE_RATE).toInt()) {
      // Stops a note at the buffer's end, in case rounding leaves fewer frames than the note's
      // start plus a whole note.
      if (start + frame >= mix.size) break
      mix[start + frame] += bell(pitch, frame / SAMPLE_RATE.toDouble())
    }
  }
  return ShortArray(mix.size) { frame -> (mix[frame] * LOUDNESS).toInt().toShort() }
}

private fun bell(pitch: Double, at: Double): Double {
  // Quick attack, exponential decay, silenced by the end of the note.
  val strike = min(1.0, at / 0.02)
  // The second factor ramps linearly from 1 to 0 over the last 0.1 s, so every note reaches zero
  // exactly at NOTE_SECONDS.
  val fade = exp(-4.0 * at) * min(1.0, (NOTE_SECONDS - at) / 0.1)
  return strike *
    fade *
    (sin(2 * PI * pitch * at) + 0.25 * sin(2 * PI * 2 * pitch * at))
}

const val SAMPLE_RATE = 44_100
private const val NOTE_SECONDS = 1.1
private const val NOTE_EVERY = 0.32
private const val LOUDNESS = 11_000 // of 32767
private const val C_HI = 523.25
private const val E_HI = 659.25
private const val G_HI = 783.99
private const val G_LO = 392.00
