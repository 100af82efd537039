/*
 * Turns a PLYEvent into a backend call. It adds paywall and session context, notifies the app's
 * listener, then queues the event on PLYManager's outbox.
 */
package io.fenteno.managers

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPresentation
import io.fenteno.views.template.PLYViewController
import java.util.Date

internal object PLYEventManager {

    /**
     * Adds the context to the event, tells the event listener and sends it to the backend. The context
     * is the given presentation, else the one displayed, else the session's; the event's own values are kept.
     */
    fun newEvent(event: PLYEvent, presentation: PLYPresentation? = null) {
        // An explicit presentation comes first, then the controller now on screen converted to its
        // public form, then the session's presentation. When all three are null, the presentation
        // keys are left out.
        val context = presentation
            ?: PLYViewController.current?.presentation?.let { PLYPresentationManager.toPublicPresentation(it) }
            ?: PLYPresentationManager.sessionPresentation
        // filterValues drops null context values, so a paywall with no A/B test sends no
        // ab_test_vendor_id key at all.
        event.properties.putAll(mapOf(
            "presentation_vendor_id" to context?.id,
            "placement_vendor_id" to context?.placementId,
            "audience_vendor_id" to context?.audienceId,
            "ab_test_vendor_id" to context?.abTestId,
            "ab_test_variant_vendor_id" to context?.abTestVariantId,
            "selected_plan" to PLYEvent.selectedPlanVendorId,
            "displayed_plans" to PLYEvent.plans.map { it.vendorId },
            "content_id" to PLYEvent.eventContentId,
            "carousels" to PLYEvent.carousels.toList(),
            "session_started_at" to PLYPresentationManager.sessionStartedAt,
            "timestamp" to Date()
        ).filterValues { it != null }.filterKeys { it !in event.properties })
        Fenteno.eventListener?.onEvent(event)
        // toMap copies the properties, so later changes to the event do not alter what is queued.
        PLYManager.send("/events", mapOf("name" to event.name, "properties" to event.properties.toMap()))
    }
}
