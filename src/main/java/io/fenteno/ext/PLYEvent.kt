/*
 * Models each analytics event as a subclass carrying its backend name and its own properties. The
 * companion keeps shared paywall context that PLYEventManager merges into every event at send
 * time: the selected plan, displayed plans, content id and carousels.
 */
package io.fenteno.ext

import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.models.PLYPlan

/**
 * An event of the SDK. Its own values are set here; PLYEventManager adds the context (presentation,
 * placement, plans, content id, carousels, session) to properties when the event is sent.
 */
sealed class PLYEvent(val name: String, vararg values: Pair<String, Any?>) {
    /**
     * Mutable so that context can be added later. PLYEventManager only adds keys that are not
     * already present, so these constructor values take precedence over context.
     */
    val properties: MutableMap<String, Any?> = mutableMapOf(*values)

    class SubscriptionContentUsed : PLYEvent("SUBSCRIPTION_CONTENT_USED")
    class PurchaseTapped : PLYEvent("PURCHASE_TAPPED")
    class PurchaseCancelledByApp(planVendorId: String?) : PLYEvent("PURCHASE_CANCELLED_BY_APP", "plan" to planVendorId)
    class PlacementOpened(id: String) : PLYEvent("PLACEMENT_OPENED", "opened_placement" to id)
    class PresentationOpened(id: String) : PLYEvent("PRESENTATION_OPENED", "opened_presentation" to id)
    class ReceiptValidated(planVendorId: String?) : PLYEvent("RECEIPT_VALIDATED", "plan" to planVendorId)
    class StoreProductFetchFailed(message: String?) : PLYEvent("STORE_PRODUCT_FETCH_FAILED", "error_message" to message)
    class PurchaseCancelled : PLYEvent("PURCHASE_CANCELLED")
    class PresentationClosed : PLYEvent("PRESENTATION_CLOSED")
    class RestoreStarted : PLYEvent("RESTORE_STARTED")
    /**
     * A null duration stays in properties and is sent; null context values, by contrast, are
     * dropped.
     */
    class PresentationViewed(duration: Long?) : PLYEvent("PRESENTATION_VIEWED", "device_network_request_duration" to duration)
    class PlanSelected(selected: String?, previous: String?) : PLYEvent("PLAN_SELECTED", "selected_plan" to selected, "previous_plan" to previous)
    class PresentationSelected(selected: String?, previous: String?) :
        PLYEvent("PRESENTATION_SELECTED", "selected_presentation" to selected, "previous_presentation" to previous)
    class LoginTapped : PLYEvent("LOGIN_TAPPED")
    class LinkOpened(url: String) : PLYEvent("LINK_OPENED", "url" to url)
    class PromocodeTapped : PLYEvent("PROMO_CODE_TAPPED")
    class RestoreTapped : PLYEvent("RESTORE_TAPPED")
    class CarouselSlideSwiped(selectedSide: Int) : PLYEvent("CAROUSEL_SLIDE_SWIPED", "selected_slide" to selectedSide)

    /**
     * Process-wide, so it describes the most recent paywall until overwritten or cleared.
     */
    companion object {
        internal var eventContentId: String? = null
        internal var selectedPlanVendorId: String? = null
        // The order in which plans are added is the order of displayed_plans sent with events.
        internal val plans: MutableList<PLYPlan> = mutableListOf()
        internal val carousels: MutableList<PLYEventPropertyCarousel> = mutableListOf()

        internal fun setContentId(id: String?) {
            eventContentId = id
        }

        internal fun setSelectedPlan(vendorId: String?) {
            selectedPlanVendorId = vendorId
        }

        internal fun clearPlans() = plans.clear()

        internal fun addPlan(plan: PLYPlan) {
            // Deduplicates by vendor id, keeping the first plan added and its position; adding
            // plan A twice leaves displayed_plans as [A].
            if (plans.none { it.vendorId == plan.vendorId }) plans.add(plan)
        }
    }
}
