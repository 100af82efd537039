/*
 * Lets the app mirror SDK logs, receiving each line after the level filter.
 */
package io.fenteno.ext

/**
 * A logger added by the app with Fenteno.addLogger, told of every line the SDK logs.
 */
interface PLYLogging {
    fun onLog(level: LogLevel, message: String, error: Throwable?)
}
