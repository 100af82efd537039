/*
 * Lists the states a template view can report as a sealed hierarchy, so a when over them can be
 * exhaustive. Cases that carry data are classes, and cases with no payload are singleton objects.
 */
package io.fenteno.views.template

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.models.PLYPlan

internal sealed class TemplateViewState {
    /**
     * block is optional and defaults to null, so an alert can be shown with no follow-up action.
     */
    class DisplayAlert(val alert: PLYAlertMessage, val block: (() -> Unit)? = null) : TemplateViewState()
    class ConfirmPurchase(val name: String, val plan: PLYPlan, val onCancelled: (() -> Unit)?) : TemplateViewState()
    class OpenPresentation(val id: String?): TemplateViewState()
    class OpenPlacement(val id: String?): TemplateViewState()
    class OpenWebView(val title: String?, val url: String): TemplateViewState()
    /**
     * title is private here, unlike in OpenWebView, so only url can be read from outside.
     */
    class OpenPDF(private val title: String?, val url: String): TemplateViewState()
    object OpenPromoCode: TemplateViewState()
    class OpenExternalDeepLink(val url: String): TemplateViewState()
    class Purchase(val plan: PLYPlan): TemplateViewState()
    object RefreshPresentation: TemplateViewState()
    object RestoreState : TemplateViewState()
    object Loaded : TemplateViewState()
    object DefaultPlanLoaded: TemplateViewState()
    object SelfClose: TemplateViewState()
    object LoadFailure : TemplateViewState()
    object Empty : TemplateViewState()
}
