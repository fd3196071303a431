/*
 * Three light values whose declaration order fixes their ordinals, with RED first.
 */
package dev.symebex.ze.schedule

enum class Light {
    RED,
    YELLOW,
    GREEN
}
