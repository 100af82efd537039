/*
 * Stores user attributes locally with a one-letter type prefix and mirrors every change to the
 * backend's user attributes; get and all turn the prefix back into the original type.
 */
package io.fenteno.managers

import android.content.Context
import java.time.Instant
import java.util.Date

/**
 * User attributes, kept as "type:value" strings so get returns the type that was set, and pushed to the
 * user profile.
 */
internal object PLYUserAttributeManager {
    /**
     * Lazy, so PLYManager.context must be set before the first call.
     */
    private val prefs by lazy { PLYManager.context.getSharedPreferences("fenteno_user_attributes", Context.MODE_PRIVATE) }

    fun set(key: String, value: Any) {
        val type = when (value) {
            is String -> "s"
            is Int -> "i"
            is Float -> "f"
            is Boolean -> "b"
            is Date -> "d"
            is Instant -> "t"
            else -> throw IllegalArgumentException("Unsupported attribute type ${value::class.java}")
        }
        // 30 is stored as "i:30" and true as "b:true"; a Date is stored as its epoch milliseconds.
        // A Long or Double is rejected, since Int and Float are the only number types.
        prefs.edit().putString(key, "$type:${if (value is Date) value.time else value}").apply()
        PLYManager.send("/user/attributes", mapOf(key to value))
    }

    fun get(key: String): Any? = prefs.getString(key, null)?.let(::decode)

    fun all(): Map<String, Any> = prefs.all.mapValues { decode(it.value as String) }

    fun clear(key: String) {
        prefs.edit().remove(key).apply()
        PLYManager.send("/user/attributes", mapOf(key to null))
    }

    fun clearAll() {
        // The keys are copied before clear, which empties prefs.all; the backend then gets each
        // key with null.
        val keys = prefs.all.keys
        prefs.edit().clear().apply()
        PLYManager.send("/user/attributes", keys.associateWith { null })
    }

    private fun decode(stored: String): Any {
        // Drops the prefix letter and the colon; any letter not listed above is read as an
        // Instant, the "t" case.
        val value = stored.substring(2)
        return when (stored[0]) {
            's' -> value
            'i' -> value.toInt()
            'f' -> value.toFloat()
            'b' -> value.toBoolean()
            'd' -> Date(value.toLong())
            else -> Instant.parse(value)
        }
    }
}
