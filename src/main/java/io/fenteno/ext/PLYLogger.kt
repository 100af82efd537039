/*
 * Routes SDK messages to Logcat, to loggers the app added and, when recording is on, into an
 * in-memory list. All three outputs are filtered by Fenteno.logLevel.
 */
package io.fenteno.ext

import android.util.Log

internal object PLYLogger {
    private const val TAG = "[Fenteno]"

    val loggers: MutableList<PLYLogging> = mutableListOf()
    val logs: MutableList<String> = mutableListOf()

    fun d(message: String, error: Throwable? = null) = log(message, error, LogLevel.DEBUG)
    fun i(message: String, error: Throwable? = null) = log(message, error, LogLevel.INFO)
    fun w(message: String, error: Throwable? = null) = log(message, error, LogLevel.WARN)
    fun e(message: String, error: Throwable? = null) = log(message, error, LogLevel.ERROR)

    /**
     * Timing lines of the SDK itself, logged at debug level.
     */
    fun internalLog(message: String) = d(message)

    fun log(message: String, error: Throwable?, level: LogLevel) {
        // With logLevel set to WARN, d and i return here and reach neither Logcat, the loggers nor
        // logs.
        if (level < Fenteno.logLevel) return
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, message, error)
            LogLevel.INFO -> Log.i(TAG, message, error)
            LogLevel.WARN -> Log.w(TAG, message, error)
            LogLevel.ERROR -> Log.e(TAG, message, error)
        }
        loggers.forEach { it.onLog(level, message, error) }
        if (Fenteno.recordLogs) {
            // Entries read like "ERROR: text (cause message)". The lock guards adds coming from
            // several background threads.
            synchronized(logs) { logs.add("${level.name}: $message" + (error?.let { " (${it.message})" } ?: "")) }
        }
    }
}
