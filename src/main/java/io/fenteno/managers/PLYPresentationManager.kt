/*
 * Holds the state around one presentation. getPresentation loads a presentation from a template or
 * the backend, applies the default plan and adds it to the cache. fetchAllPlans and
 * toPublicPresentation turn it into the public model, with the stored plans it names. The session
 * calls record when it is shown and closed. The default presentation id and the stored products
 * come from PLYProductsManager.getProducts, so without that call a request with no ids throws
 * Configuration and a productId finds no plan.
 */
package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPresentation
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.network.decode
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.models.Scroll
import java.util.Date
import kotlinx.serialization.json.Json

internal object PLYPresentationManager {

    /**
     * The callbacks of the presentation being set up; only one set is held, and
     * configureNewPresentation replaces it.
     */
    class PropertiesLoaded(
        val onLoaded: ((Boolean) -> Unit)?,
        val onClose: (() -> Unit)?,
        val resultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)?
    )

    var propertiesLoaded: PropertiesLoaded? = null
    val cachedPresentations: MutableList<PLYInternalPresentation> = mutableListOf()
    /**
     * Milliseconds spent in the last getPresentation fetch; presentationDisplayed reports it, so
     * it belongs to the most recent load, not necessarily to the presentation shown.
     */
    var networkRequestDuration: Long? = null

    // From GET /app, shown when neither a presentation nor a placement is asked for
    var defaultPresentationId: String? = null

    // The presentation of the current session and when it started, the context of events
    var sessionPresentation: PLYPresentation? = null
        private set
    var sessionStartedAt: Date? = null
        private set

    /**
     * classDiscriminator picks the Component subtype from the "type" key, and unknown keys are
     * skipped. coerceInputValues turns a null or unknown enum value into the property's default,
     * so an unknown presentation type becomes NORMAL. The same instance serves decode and PLYApi's
     * error bodies.
     */
    val json = Json {
        classDiscriminator = "type"
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    fun configureNewPresentation(properties: PLYPresentationViewProperties, callback: ((PLYProductViewResult, PLYPlan?) -> Unit)?) {
        // The content id is handed to PLYEvent for the events that follow.
        propertiesLoaded = PropertiesLoaded(properties.onLoaded, properties.onClose, callback)
        PLYEvent.setContentId(properties.contentId)
    }

    /**
     * The given template, else the presentation, the placement or the default presentation from the
     * backend. A planId (or a productId's first plan) becomes the default plan. Throws PLYError.
     */
    suspend fun getPresentation(
        viewProperties: PLYPresentationViewProperties?,
        displayMode: PLYPresentationDisplayMode,
        template: String?
    ): PLYInternalPresentation {
        // With a template no request is made, so the recorded duration is about zero.
        val start = System.currentTimeMillis()
        // The path prefers presentationId, then placementId, then the default id; with none of
        // them and no default, Configuration is thrown before any request.
        val text = template ?: PLYManager.api.get(
            viewProperties?.presentationId?.let { "/presentations/$it" }
                ?: viewProperties?.placementId?.let { "/placements/$it" }
                ?: "/presentations/${defaultPresentationId ?: throw PLYError.Configuration}"
        )
        networkRequestDuration = System.currentTimeMillis() - start
        // An explicit planId wins. Otherwise the first plan of the stored product whose vendorId
        // is productId is used, so productId "premium" with plans monthly then yearly gives
        // monthly's vendorId. An unknown product keeps the backend's own default plan.
        val planId = viewProperties?.planId ?: viewProperties?.productId?.let { productId ->
            PLYManager.storage.products.firstOrNull { it.vendorId == productId }?.plans?.firstOrNull()?.vendorId
        }
        val presentation = decode(PLYInternalPresentation.serializer(), text)
            .let { if (planId != null) it.copy(defaultPlanVendorId = planId) else it }
        cachedPresentations.add(presentation)
        return presentation
    }

    /**
     * The stored plans that the presentation's actions and labels name.
     */
    fun fetchAllPlans(presentation: PLYInternalPresentation): List<PLYPlan> {
        // An insertion-ordered set, so plans come back in the order first met in the tree, each
        // once even when several buttons name it.
        val ids = linkedSetOf<String>()
        // Depth-first walk: every component's actions, a label's own plan and its highlights'
        // actions, then the children of containers and the single child of a scroll.
        fun visit(component: Component?) {
            component ?: return
            component.actions().mapNotNullTo(ids) { it.planVendorId }
            if (component is Label) {
                component.planVendorId?.let { ids.add(it) }
                component.highlights?.mapNotNullTo(ids) { it.action?.planVendorId }
            }
            if (component is ParentComponent) component.components().forEach(::visit)
            if (component is Scroll) visit(component.child)
        }
        visit(presentation.root)
        // Ids with no stored plan are dropped, so the result is empty before the products are
        // loaded.
        val plans = PLYManager.storage.products.flatMap { it.plans }
        return ids.mapNotNull { id -> plans.firstOrNull { it.vendorId == id } }
    }

    fun toPublicPresentation(presentation: PLYInternalPresentation): PLYPresentation = PLYPresentation(
        id = presentation.vendorId,
        placementId = presentation.placementVendorId,
        audienceId = presentation.audienceVendorId,
        abTestId = presentation.abTestVendorId,
        abTestVariantId = presentation.abTestVariantVendorId,
        type = presentation.type,
        plans = fetchAllPlans(presentation)
    )

    fun sessionStarted(presentation: PLYPresentation) {
        sessionPresentation = presentation
        sessionStartedAt = Date()
    }

    fun sessionClosed() {
        sessionPresentation = null
        sessionStartedAt = null
    }

    /**
     * The app shows its own paywall for this presentation.
     */
    fun presentationDisplayed(presentation: PLYPresentation) {
        // The session is set before the viewed event and cleared only after the closed event, so
        // both events are created while it is set.
        sessionStarted(presentation)
        PLYEventManager.newEvent(PLYEvent.PresentationViewed(networkRequestDuration), presentation)
    }

    fun presentationClosed(presentation: PLYPresentation) {
        PLYEventManager.newEvent(PLYEvent.PresentationClosed(), presentation)
        sessionClosed()
    }
}
