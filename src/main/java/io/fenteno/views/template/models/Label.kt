/*
 * Describes a serialized "label" component with display text, intro price text, an optional plan
 * reference, highlights and a countdown length; the countdown end date is derived once and kept
 * out of serialization.
 */
package io.fenteno.views.template.models

import io.fenteno.common.CountdownHelper
import io.fenteno.common.containsCountdownTag
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("label")
data class Label(
    val text: String? = null,
    @SerialName("intro_price_text")
    val introText: String? = null,
    @SerialName("plan_vendor_id")
    val planVendorId: String? = null,
    val highlights: List<Highlight>? = null,
    @SerialName("countdown_in_seconds")
    val countdownInSeconds: Long? = null
) : Component() {
    /**
     * Set when the object is built, from countdownInSeconds via CountdownHelper, and null when no
     * countdown length was sent.
     */
    @Transient
    val countdownDate: Date? = countdownInSeconds?.let {
        CountdownHelper.getEndDate(countdownInSeconds)
    }

    fun hasCountdown(): Boolean{
        return countdownDate != null || text.containsCountdownTag() || introText.containsCountdownTag()
    }

    suspend fun plan(): PLYPlan? {
        if (planVendorId == null) return null
        // Without loaded store products the plan lookup is skipped and null is returned.
        if (!PLYProductsManager.hasStoreProducts()) return null
        return Fenteno.plan(planVendorId)
    }
}
