/*
 * Declares an unchecked exception that carries no message or fields.
 */
package dev.symebex.ze.sync

class NoRoom : RuntimeException()
