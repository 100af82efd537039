/*
 * Routes actions from displayed presentation screens through an optional application interceptor
 * and on to the topmost registered listener. The listeners list acts as a stack whose last entry
 * is the screen on top. current and currentActivity read from that entry, and most calls forward
 * only to it. processAction is the entry point: it defers to paywallActionHandler when one is set,
 * otherwise it runs continueAction directly. Selection and dimension updates switch to the main
 * dispatcher and hold the shared mutex. The fields planToBuy, purchaseResult and viewWithAction
 * carry purchase state between calls.
 */
package io.fenteno.views.template

import android.app.Activity
import android.net.Uri
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.views.FentenoView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object PLYViewController {

    /**
     * Implemented by each displayed screen. Callbacks reach only the last registered instance,
     * except hideProgress, which reaches all of them, and selfClose when closing all.
     */
    interface Listener {
        fun onPurchase(plan: PLYPlan)
        fun onContainersLoaded()
        fun onDefaultPlanLabelDisplayed()
        fun onDisplayError(alertMessage: PLYAlertMessage)
        fun onRestore()
        fun onRefresh()
        fun onOpenPlacement(id: String?)
        fun onOpenPresentation(id: String?)
        fun onOpenPromoCode()
        fun onOpenWebView(title: String?, url: String)
        fun onOpenExternalDeepLink(url: String)
        fun onOpenPdfFile(title: String?, url: String)
        fun hideProgress()
        fun selfClose()
        fun restoreState()
        fun presentation(): PLYInternalPresentation?
        fun properties(): PresentationProperties?
        fun getActivity(): Activity?
    }

    // The last registered listener is the one currently displayed
    internal val listeners: MutableList<Listener> = mutableListOf()
    /**
     * Null when no listener is registered or the top listener returns no properties, so every call
     * made through current quietly does nothing in that case.
     */
    val current: PresentationProperties?
        get() = listeners.lastOrNull()?.properties()

    internal val currentActivity: Activity?
        get() = listeners.lastOrNull()?.getActivity()

    /**
     * Receives presentation info, the action, its parameters and a callback. Passing true to the
     * callback lets the SDK run the action itself. Passing false means the application handled it.
     */
    var paywallActionHandler: ((PLYPresentationInfo, PLYPresentationAction, PLYPresentationActionParameters, ((Boolean) -> Unit)) -> Unit)? = null
    /**
     * Shared by the apply* methods so that two concurrent updates of the current properties cannot
     * interleave.
     */
    val mutex = Mutex()

    var planToBuy: PLYPlan? = null
    var purchaseResult: PLYProductViewResult? = null
    /**
     * Holds the view whose action is pending and the state to restore on it. resetToNormalState
     * consumes it and clears it.
     */
    var viewWithAction: Pair<FentenoView<*>, ComponentState>? = null
    var defaultCallbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    suspend fun applyDimensionsConstraints() {
        withContext(Dispatchers.Main) {
            mutex.withLock {
                current?.applyDimensionsConstraints()
            }
        }
    }

    suspend fun restoreState() {
        current?.restoreState()
    }

    fun onDefaultPlanLabelDisplayed() {
        listeners.lastOrNull()?.onDefaultPlanLabelDisplayed()
    }

    /**
     * A null planVendorId returns before the lock is taken, so nothing is applied and reset is
     * ignored.
     */
    suspend fun applySelectedForPlan(component: Component?, planVendorId: String?, reset: Boolean = false) {
        withContext(Dispatchers.Main) {
            planVendorId ?: return@withContext

            mutex.withLock {
                current?.applySelectedForPlan(component, planVendorId, reset)
            }
        }
    }
    suspend fun applySelectedForPresentation(component: Component?, presentationVendorId: String?, reset: Boolean = false) {
        withContext(Dispatchers.Main) {
            presentationVendorId ?: return@withContext

            mutex.withLock {
                current?.applySelectedForPresentation(component, presentationVendorId, reset)
            }
        }
    }

    fun addContainer(containerView: ContainerView<*>) {
        PLYViewController.current?.addContainer(containerView)
    }

    fun setupFocus() {
        current?.setupFocus()
    }

    fun updateAllLabels() {
        current?.containers?.forEach { it.updateLabels() }
    }

    fun onContainersLoaded() {
        listeners.lastOrNull()?.onContainersLoaded()
    }

    /**
     * Duplicates are skipped, so re-adding a listener leaves it at its old position and does not
     * make it current.
     */
    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun isCurrent(listener: Listener) = listeners.lastOrNull() == listener

    /**
     * Closing all walks a reversed copy of the list. The top screen closes first, and listeners
     * that remove themselves during selfClose cannot disturb the iteration.
     */
    internal fun selfClose(all: Boolean) {
        if (all) {
            listeners.toList().reversed().forEach { listener ->
                listener.selfClose()
            }
        } else {
            listeners.lastOrNull()?.selfClose()
        }
    }

    internal fun getPlanToPurchase(planVendorId: String?): PLYPlan? {
        // With no explicit id, this falls back to the current screen's selected plan.
        val planVendorId = planVendorId ?: current?.selectedPlanId

        val allPlans = mutableListOf<PLYPlan>()
            .apply {
                // Flattens the plans of every stored product; if several plans share a vendorId,
                // the first one in product order wins.
                PLYManager.storage.products.forEach { product -> this.addAll(product.plans) }
            }

        val plan: PLYPlan? = allPlans.firstOrNull { it.vendorId == planVendorId }
        // When no plan matches, the error is shown on the top screen and no purchase events are
        // recorded.
        if (plan == null) {
            listeners.lastOrNull()?.onDisplayError(PLYAlertMessage.InAppError(PLYError.ProductNotFound))
            return null
        }

        PLYEvent.setSelectedPlan(vendorId = plan.vendorId)
        PLYEventManager.newEvent(PLYEvent.PurchaseTapped())

        return plan
    }

    internal fun continueAction(action: PLYPresentationAction, parameters: PLYPresentationActionParameters) {
        when(action) {
            PLYPresentationAction.CLOSE -> {
                selfClose(parameters.closeAll)
            }
            // After a login, the top screen refreshes only if the SDK is no longer anonymous;
            // otherwise it just logs.
            PLYPresentationAction.LOGIN -> {
                if (Fenteno.isAnonymous()) {
                    PLYLogger.e("Your loginTappedHandler returned that you loggedIn your user but Fenteno is still in anonymous mode. Make sure you called `Fenteno.userLogin()` before calling back the handler.")
                }
                else {
                    listeners.lastOrNull()?.onRefresh()
                }
            }
            PLYPresentationAction.NAVIGATE -> {
                navigate(parameters.title, parameters.url)
            }
            PLYPresentationAction.PURCHASE -> {
                val plan = parameters.plan
                // A purchase proceeds only with a plan and a running mode that validates
                // transactions. Otherwise the visual state is reset so the tapped view does not
                // stay stuck in its action state.
                if (plan != null && Fenteno.runningMode.checkCanValidateTransaction()) {
                    listeners.lastOrNull()?.onPurchase(plan)
                } else {
                    PLYLogger.e("You are currently in ${Fenteno.runningMode.name} mode that doesn't handle transactions and you don't listen to purchase action using the purchase interceptor.\nYou should do one of the following:\n- use the interceptor and handle the purchase actions\n- set Fenteno to handle transactions using one of the following mode: transactionOnly or full")
                    resetToNormalState()
                }
            }
            PLYPresentationAction.RESTORE -> {
                // Restore follows the same mode check as purchase but resets without logging.
                if (Fenteno.runningMode.checkCanValidateTransaction()) listeners.lastOrNull()?.onRestore()
                else resetToNormalState()
            }
            PLYPresentationAction.OPEN_PLACEMENT -> {
                openPlacement(parameters.placement)
            }
            PLYPresentationAction.OPEN_PRESENTATION -> {
                openPresentation(parameters.presentation)
            }
            PLYPresentationAction.PROMO_CODE -> {
                listeners.lastOrNull()?.onOpenPromoCode()
            }
            else -> {}
        }
    }

    /**
     * With a pending view, that view passes through normal and then gets its saved state back.
     * With none, every container of the current screen returns to normal.
     */
    fun resetToNormalState() {
        PLYViewController.viewWithAction?.let {
            it.first.updateState(ComponentState.normal)
            it.first.updateState(it.second)
            PLYViewController.viewWithAction = null
        } ?: current?.containers?.forEach { container ->
            container.updateState(ComponentState.normal)
        }
    }

    /**
     * Any other non-null URL, such as a custom scheme, goes out as an external deep link; a null
     * URL does nothing. For example, a path of /files/guide.PDF opens as a PDF.
     */
    private fun navigate(title: String?, url: Uri?) {
        // A URL whose path ends in ".pdf", in any case, opens as a PDF; other http(s) links open in
        // the web view.
        if (url?.path?.endsWith(".pdf", ignoreCase = true) == true) {
            listeners.lastOrNull()?.onOpenPdfFile(title, url.toString())
        }
        else if (url != null && url.toString().startsWith("http")) {
            listeners.lastOrNull()?.onOpenWebView(title, url.toString())
        }
        else if (url != null) listeners.lastOrNull()?.onOpenExternalDeepLink(url.toString())
    }

    private fun openPlacement(id: String?) {
        // A null id returns before the event is sent, so no PlacementOpened is recorded.
        id ?: return

        PLYEventManager.newEvent(PLYEvent.PlacementOpened(id))
        listeners.lastOrNull()?.onOpenPlacement(id = id)
    }

    private fun openPresentation(id: String?) {
        // Falls back to the current screen's selected presentation id, and returns without an
        // event when neither id exists.
        val id = id ?: current?.selectedPresentationId ?: return

        PLYEventManager.newEvent(PLYEvent.PresentationOpened(id))
        listeners.lastOrNull()?.onOpenPresentation(id = id)
    }

    /**
     * When required is true, the SDK never executes the action itself, whether or not an
     * interceptor exists and whatever it answers.
     */
    fun processAction(action: PLYPresentationAction, parameters: PLYPresentationActionParameters, required: Boolean = false) {
        paywallActionHandler?.also { handler ->
            handler(
                PLYPresentationInfo(
                    activity = currentActivity,
                    contentId = PLYStoreManager.contentId,
                    id = current?.presentation?.vendorId,
                    placementId = current?.presentation?.placementVendorId,
                    audienceId = current?.presentation?.audienceVendorId,
                    abTestId = current?.presentation?.abTestVendorId,
                    abTestVariantId = current?.presentation?.abTestVariantVendorId
                ),
                action,
                parameters) { proceed ->
                if (proceed) {
                    if (required) {
                        PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
                    }
                    else {
                        PLYLogger.i("Executing action ${action.value} as it wasn't handled by interceptor.")
                        continueAction(action, parameters)
                    }
                }
                else {
                    // A cancellation event is recorded only for purchases in a mode that validates
                    // transactions. Either way, progress is hidden on every screen.
                    if (action == PLYPresentationAction.PURCHASE && Fenteno.runningMode.checkCanValidateTransaction()) {
                        PLYEventManager.newEvent(PLYEvent.PurchaseCancelledByApp(planVendorId = parameters.plan?.vendorId))
                    }
                    PLYLogger.i("Interceptor executed action ${action.value}. Skipping SDK execution.")
                    hideProgress()
                }
            }
            // Logged after the handler returns, so a handler that calls back synchronously makes
            // this line appear after the callback's own log.
            PLYLogger.i("Passing action ${action.value} to interceptor")
        } ?: run {
            if (required) {
                PLYLogger.i("Cannot execute action ${action.value} as it must be handled by application")
            }
            else {
                PLYLogger.d("Executing action ${action.value} as no interceptor was declared.")
                continueAction(action, parameters)
            }
        }
    }

    internal fun close(all: Boolean = false) {
        // Closing goes through processAction, so an interceptor can still take over or veto it.
        processAction(PLYPresentationAction.CLOSE, PLYPresentationActionParameters(closeAll = all), required = false)
    }

    internal fun hideProgress() {
        // Reaches every registered listener, not only the top one, because a progress indicator
        // may be showing on any screen.
        listeners.forEach { it.hideProgress() }
    }

}
