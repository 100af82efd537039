/*
 * Log thresholds; their declaration order gives the comparison PLYLogger applies.
 */
package io.fenteno.ext

/**
 * Levels are ordered by severity: a message is kept when its level is at least Fenteno.logLevel.
 */
enum class LogLevel {
    DEBUG, INFO, WARN, ERROR
}
