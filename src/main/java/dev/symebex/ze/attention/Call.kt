package dev.symebex.ze.attention

/** What a call asks for: sound, vibration and the pulsing light. */
data class Call(val sound: Boolean, val vibration: Boolean, val light: Boolean)
