/*
 * An Exception subclass that carries only a message and adds no other state.
 */
package dev.symebex.ze.schedule

class InvalidSchedule(message: String) : Exception(message)
