/*
 * Fills plan placeholders in paywall text from a PLYPlan, turning single-unit ISO 8601 periods
 * into words.
 */
package io.fenteno.common

import io.fenteno.models.PLYPlan

/**
 * Plan tags of label texts, replaced from the plan; other tags stay.
 */
internal object PlanTagHelper {
    private val units = mapOf("D" to "day", "W" to "week", "M" to "month", "Y" to "year")

    fun parse(plan: PLYPlan?, text: String): String {
        plan ?: return text
        // Every tag is replaced even when its value is null, which yields an empty string; the
        // name falls back to the vendor id.
        return mapOf(
            "{{price}}" to plan.price,
            "{{period}}" to period(plan.period),
            "{{intro_price}}" to plan.introPrice,
            "{{intro_period}}" to period(plan.introPeriod),
            "{{name}}" to (plan.name ?: plan.vendorId)
        ).entries.fold(text) { result, (tag, value) -> result.replace(tag, value ?: "") }
    }

    /**
     * An ISO 8601 period as text: P1M "month", P3M "3 months".
     */
    private fun period(iso: String?): String? {
        // Only single-unit forms like P3M match. A compound period such as P1Y2M is returned
        // unchanged.
        val match = Regex("P(\\d+)([DWMY])").matchEntire(iso ?: return null) ?: return iso
        val count = match.groupValues[1].toInt()
        val unit = units.getValue(match.groupValues[2])
        return if (count == 1) unit else "$count ${unit}s"
    }
}
