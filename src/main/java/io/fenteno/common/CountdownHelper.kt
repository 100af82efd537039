/*
 * Fills countdown placeholders in label text with the time left until a date. getEndDate fixes
 * that date from a number of seconds from now, and parse fills each tag independently against it.
 */
package io.fenteno.common

import java.util.Date
import java.util.Locale

/**
 * Countdown tags of label texts: each is replaced by the two-digit time left to an end date.
 */
internal object CountdownHelper {

    /**
     * unit is the tag's length in milliseconds, and modulo wraps it into the next larger unit;
     * days never wrap.
     */
    enum class CountdownTag(val tag: String, private val unit: Long, private val modulo: Long) {
        DAYS("{{countdown_dd}}", 86_400_000, Long.MAX_VALUE),
        HOURS("{{countdown_hh}}", 3_600_000, 24),
        MINUTES("{{countdown_mm}}", 60_000, 60),
        SECONDS("{{countdown_ss}}", 1_000, 60);

        /**
         * With 90_061_000 ms left, days, hours, minutes and seconds each format as 01.
         */
        fun format(remaining: Long): String = "%02d".format(Locale.ROOT, remaining / unit % modulo)
    }

    fun getEndDate(seconds: Long): Date = Date(System.currentTimeMillis() + seconds * 1000)

    /**
     * The text with this tag replaced, and the end date it counts to. Without a date the tag stays.
     */
    fun parse(tag: CountdownTag, date: Date?, text: String): Pair<String, Date?> {
        if (date == null || !text.contains(tag.tag)) return text to date
        // A past date clamps to zero, so every tag shows 00.
        val remaining = (date.time - System.currentTimeMillis()).coerceAtLeast(0)
        return text.replace(tag.tag, tag.format(remaining)) to date
    }
}

internal fun String?.containsCountdownTag(): Boolean =
    this != null && CountdownHelper.CountdownTag.values().any { contains(it.tag) }
