/*
 * Turns store purchase states and the view controller's listener callbacks into TemplateViewState
 * values on the shared flow `state`, which the view layer collects. The init block registers the
 * instance with PLYViewController and starts collecting Fenteno.purchaseState. Each state goes
 * through onPurchaseStateChanged, which drops states for other presentations and records results
 * on PLYViewController before emitting an alert. All coroutines run on the main dispatcher under
 * one SupervisorJob, and destroy cancels that job and unregisters the listener. purchase and
 * verifyConfiguration do the store and SDK checks before a purchase or a load.
 */
package io.fenteno.views.template

import android.app.Activity
import android.content.Context
import io.fenteno.common.getActivity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * A failing child coroutine does not cancel the SupervisorJob or its sibling coroutines, so one
 * failed emission leaves the other listener callbacks working.
 */
internal class PLYTemplateViewModel(private val context: Context) : PLYViewController.Listener, CoroutineScope {
    private val job = SupervisorJob()

    /**
     * This MutableSharedFlow has no replay and no buffer. emit suspends until every current
     * collector has taken the value, and a value emitted while nobody collects is lost.
     */
    internal val _state = MutableSharedFlow<TemplateViewState>()
    val state = _state.asSharedFlow()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * properties, presentation and viewProperties are set from outside.
     * viewProperties.presentationId filters purchase states, and properties.presentation decides
     * which cache entries destroy removes.
     */
    var properties: PresentationProperties? = null
    var presentation: PLYInternalPresentation? = null
    var viewProperties: PLYPresentationViewProperties? = null

    init {
        PLYViewController.addListener(this)
        // Collection starts only after Empty is pushed to the store and a one-second delay. It
        // then runs until the flow completes or destroy cancels job.
        launch {
            PLYStoreManager.updateState(State.Empty)
            delay(1_000)
            Fenteno.purchaseState.collect { state ->
                onPurchaseStateChanged(state)
            }
        }
    }

    internal suspend fun onPurchaseStateChanged(state: State) {
        // The method returns unless the current controller's vendorId equals
        // viewProperties.presentationId. A null on both sides counts as a match, so with no
        // current controller and no view properties the state is still handled.
        PLYViewController.current?.presentation?.vendorId.let {
            if (it != viewProperties?.presentationId) return
        }

        when(state) {
            is State.ValidatePurchase -> {

            }
            is State.PurchaseComplete -> {
                // The result and plan are stored on the controller before the alert. The
                // close(true) callback on the alert can then report the purchase.
                PLYViewController.also { controller ->
                    controller.purchaseResult = PLYProductViewResult.PURCHASED
                    controller.planToBuy = state.plan
                }

                // With no vendor user id, the unauthenticated success text is shown instead of the
                // normal one.
                val message = when(PLYManager.storage.vendorUserId) {
                    null -> PLYAlertMessage.InAppSuccessUnauthentified
                    else -> PLYAlertMessage.InAppSuccess
                }

                _state.emit(TemplateViewState.DisplayAlert(message) { PLYViewController.close(true) })
            }

            is State.PurchaseDeferred -> {
                PLYEventManager.newEvent(PLYEvent.ReceiptValidated(state.planVendorId))

                // The product is found by the plan recorded in planToBuy, which purchase sets just
                // before calling PLYManager.purchase.
                val newProduct = PLYManager.storage.products.firstOrNull { product ->
                    product.plans.any { plan -> plan.id == PLYViewController.planToBuy?.id }
                }

                // A subscription is picked when its plan belongs to that product. If the product
                // or the subscription is missing, the renewal date is null and the alert is still
                // emitted.
                val newSubscription = newProduct?.let {
                    PLYManager.storage.subscriptions.firstOrNull { subscription -> it.plans.any { plan -> plan.id == subscription.plan.id } }
                }

                val newPlanRenewalDateFormatted = newSubscription?.data?.getFormattedRenewalDate(context)
                _state.emit(
                    TemplateViewState.DisplayAlert(
                        PLYAlertMessage.InAppOptionChangedSuccess(newPlanRenewalDateFormatted)
                    ) { PLYViewController.close(true) }
                )

                // Progress is reset here only when Fenteno.uiListener is null.
                if (Fenteno.uiListener == null) hideProgress()
            }
            is State.PurchaseFailed -> {
                // Only this error sends the extra fetch-failed event. Every PurchaseFailed still
                // gets the alert below.
                if (state.error == PLYError.StoreProductNotAvailable) {
                    PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(PLYError.StoreProductNotAvailable.message))
                }

                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error)))
                if (Fenteno.uiListener == null) hideProgress()
            }
            is State.RestorationFailed -> {
                // A silent failure returns before both the alert and the progress reset.
                if (state.isSilent) return
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppRestorationError(state.error)))
                if (Fenteno.uiListener == null) hideProgress()
            }
            is State.RestorationComplete -> {
                PLYViewController.also { controller ->
                    controller.purchaseResult = PLYProductViewResult.RESTORED
                    controller.planToBuy = state.plan
                }

                // The RESTORED result and plan are recorded even for a silent restoration. Only
                // the alert is skipped.
                if (state.isSilent) return

                val message = when(PLYManager.storage.vendorUserId) {
                    null -> PLYAlertMessage.InAppSuccessUnauthentified
                    else -> PLYAlertMessage.InAppRestorationSuccess
                }

                _state.emit(TemplateViewState.DisplayAlert(message) { PLYViewController.close(true) })
            }
            is State.Error -> {
                // A null error, a cancelled payment, the three cloud-service errors and a missing
                // product (alerted below) produce no alert from this check.
                if (
                    state.error != null &&
                    state.error != PLYError.PaymentCancelled &&
                    state.error != PLYError.ProductNotFound &&
                    state.error != PLYError.CloudServiceNetworkConnectionFailed &&
                    state.error != PLYError.CloudServicePermissionDenied &&
                    state.error != PLYError.CloudServiceRevoked
                ) {
                    _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error)))
                }

                // A cancelled payment sends an event but no alert.
                if (state.error == PLYError.PaymentCancelled) {
                    PLYEventManager.newEvent(PLYEvent.PurchaseCancelled())
                }
                if (state.error == PLYError.ProductNotFound) {
                    _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error)))
                }
                // Unlike the other branches, this one resets progress whether or not
                // Fenteno.uiListener is set.
                hideProgress()
            }
            is State.ConsumedError -> {
                // The consumed-error message is carried in a ValidationFailed error so it can use
                // the InAppError alert.
                val alertMessage = PLYAlertMessage.InAppError(PLYError.ValidationFailed().apply { message = state.message })
                _state.emit(TemplateViewState.DisplayAlert(alertMessage))
                if (Fenteno.uiListener == null) hideProgress()
            }
            is State.AlreadyPurchased -> {
                // No alert for an already-purchased state. Only the progress is reset.
                hideProgress()
            }

            State.Empty -> {
                // on startup the state is empty
                // when in empty state, do nothing
            }

            State.Disconnected,
            State.RestoreStarted,
            State.NotAvailable,
            is State.RestorePurchases,
            State.Setup,
            is State.SynchronizePurchases -> {
                // nothing to display for these states
            }

            is State.RestorationNoProducts -> {
                // As with the other restoration states, a silent one emits nothing and leaves
                // progress as it is.
                if (state.isSilent) return
                _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.NoProductsToRestore)))
                if (Fenteno.uiListener == null) hideProgress()
            }
        }
    }

    fun destroy() {
        // The cache, event and controller teardown runs only when PLYViewController reports this
        // instance as current. Every instance stops its coroutines and leaves the listeners.
        if (PLYViewController.isCurrent(this)) {
            // A cache entry is removed when both its vendorId and placementVendorId equal those of
            // properties.presentation. If properties is null, entries whose ids are both null
            // match.
            PLYPresentationManager.cachedPresentations.removeAll { it.vendorId == properties?.presentation?.vendorId && it.placementVendorId == properties?.presentation?.placementVendorId }

            PLYEventManager.newEvent(PLYEvent.PresentationClosed())
            PLYViewController.current?.onDestroy()
        }
        // After cancel, any later launch in this scope starts a coroutine that never runs its
        // body, so listener callbacks emit nothing.
        job.cancel()
        PLYViewController.removeListener(this)
    }

    override fun getActivity(): Activity? = context.getActivity()

    /**
     * Only PLYError is caught. It produces LoadFailure, then an alert whose callback closes the
     * view, and the method returns null. Other exceptions reach the caller.
     */
    suspend fun getPresentation(template: String?, displayMode: PLYPresentationDisplayMode): PLYInternalPresentation? {
        try {
            return PLYPresentationManager.getPresentation(viewProperties, displayMode, template)
        } catch (error: PLYError) {
            _state.emit(TemplateViewState.LoadFailure)

            PLYLogger.e("Error fetching presentation ${error.message}", error)
            _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(error)) {
                PLYViewController.close()
            })
            return null
        }
    }

    /**
     * Progress reset is delegated to the controller's normal state. Several purchase-state
     * branches call it only when Fenteno.uiListener is null.
     */
    override fun hideProgress() = PLYViewController.resetToNormalState()

    /**
     * Listener callbacks are not suspending, so each one launches its own coroutine on the main
     * dispatcher to emit. A slow collector then does not block the caller.
     */
    override fun onContainersLoaded() { launch { _state.emit(TemplateViewState.Loaded) } }

    override fun onDefaultPlanLabelDisplayed() { launch { _state.emit(TemplateViewState.DefaultPlanLoaded) } }

    override fun onDisplayError(alertMessage: PLYAlertMessage) { launch { _state.emit(TemplateViewState.DisplayAlert(alertMessage)) } }

    override fun onOpenExternalDeepLink(url: String) { launch { _state.emit(TemplateViewState.OpenExternalDeepLink(url)) } }

    override fun onOpenPdfFile(title: String?, url: String) { launch { _state.emit(TemplateViewState.OpenPDF(title, url)) } }

    override fun onOpenPlacement(id: String?) { launch { _state.emit(TemplateViewState.OpenPlacement(id)) } }

    override fun onOpenPresentation(id: String?) { launch { _state.emit(TemplateViewState.OpenPresentation(id)) } }

    override fun onOpenPromoCode() { launch { _state.emit(TemplateViewState.OpenPromoCode) } }

    override fun onOpenWebView(title: String?, url: String) { launch { _state.emit(TemplateViewState.OpenWebView(title, url)) } }

    override fun onPurchase(plan: PLYPlan) {
        // Preview presentations never reach the purchase flow. The error is logged and progress is
        // reset so the view does not stay busy.
        val isPreview = (PLYViewController.current?.presentation?.preview == true)

        if (isPreview) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
            return
        }

        // This only emits Purchase to the view layer. No store purchase starts here.
        launch { _state.emit(TemplateViewState.Purchase(plan)) }
    }

    override fun onRefresh() { launch { _state.emit(TemplateViewState.RefreshPresentation) } }

    override fun onRestore() {
        // Restoring is refused in preview mode, with the same log text and progress reset as
        // onPurchase.
        val isPreview = (PLYViewController.current?.presentation?.preview == true)

        if (isPreview) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
            return
        }

        PLYEventManager.newEvent(PLYEvent.RestoreStarted())
        PLYManager.restorePurchases(false)
    }

    override fun presentation(): PLYInternalPresentation? = presentation

    override fun properties(): PresentationProperties? = properties

    /**
     * Returns the launched Job. It checks, in order, for an already-owned store product, then for
     * a subscription from another store, and only then starts the purchase.
     */
    internal fun purchase(activity: Activity?, plan: PLYPlan, onCancelled: (() -> Unit)? = null) = launch {
        // If fetching subscriptions throws, the locally stored list is used instead. Expired ones play no part.
        val subscriptions = try {
            PLYManager.getUserSubscriptions()
        } catch (e: Exception) {
            // The fallback list keeps only active stored subscriptions.
            PLYManager.storage.subscriptions.filter { it.isActive }
        }

        val productInCurrentPlan = PLYManager.productForPlan(plan)

        // currentSubscription matches by product, so any plan of the same product counts.
        // alreadyPurchasedSubscription needs the exact store_product_id.
        val currentSubscription = subscriptions.firstOrNull { it.product.id == productInCurrentPlan?.id }
        val alreadyPurchasedSubscription = subscriptions.firstOrNull { it.plan.store_product_id == plan.store_product_id }

        if (alreadyPurchasedSubscription != null) {
            PLYLogger.d("Plan already purchased ${alreadyPurchasedSubscription.plan.vendorId}")
            // The alert's callback resets progress, so the view stays busy until the alert is
            // dismissed.
            _state.emit(TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.AlreadyPremium)) { hideProgress() })
            return@launch
        }

        val currentStore = currentSubscription?.data?.storeType

        // Example: if the subscription for this product has a storeType different from
        // PLYStoreManager.storeType, ConfirmPurchase is emitted with that store's displayName and
        // onCancelled, and no purchase starts. A null storeType skips this check.
        if (currentStore != null && currentStore != PLYStoreManager.storeType) {
            _state.emit(TemplateViewState.ConfirmPurchase(currentStore.displayName, plan, onCancelled))
            return@launch
        }

        if (activity != null) {
            // planToBuy must be set before purchasing, because the PurchaseDeferred branch looks
            // up the product through it.
            PLYViewController.planToBuy = plan
            PLYManager.purchase(activity, plan)
        } else {
            // Without an activity the method only logs, so nothing here resets progress.
            PLYLogger.e("No activity found as host of Fenteno paywall view")
        }
    }

    override fun restoreState() { launch { _state.emit(TemplateViewState.RestoreState) } }

    override fun selfClose() {
        launch {
            // readyToPurchase is awaited before SelfClose is emitted.
            PLYStoreManager.readyToPurchase()
            _state.emit(TemplateViewState.SelfClose)
        }
    }

    /**
     * Returns false, after emitting LoadFailure and a closing alert, when the API key is missing
     * or the SDK is still unconfigured after one configure attempt.
     */
    suspend fun verifyConfiguration(): Boolean {
        val apiKey = Fenteno.apiKey
        if (apiKey.isNullOrBlank()) {
            _state.emit(TemplateViewState.LoadFailure)
            PLYLogger.e("SDK configuration failed : API Key not set")
            _state.emit(
                TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : API Key not set"))) {
                    PLYViewController.close()
                }
            )
            return false
        }

        // isConfigured returns a pair. first is the configured flag, and second is put into the
        // "not found" message.
        if (!PLYManager.isConfigured().first) {
            // The application context is given to PLYManager rather than this view's context.
            PLYManager.context = context.applicationContext
            PLYManager.configure()
            if (!PLYManager.isConfigured().first) {
                _state.emit(TemplateViewState.LoadFailure)
                PLYLogger.e("SDK configuration failed : ${PLYManager.isConfigured().second} not found")
                _state.emit(
                    TemplateViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : ${PLYManager.isConfigured().second} not found"))) {
                        PLYViewController.close()
                    }
                )
                return false
            }
        }
        return true
    }
}
