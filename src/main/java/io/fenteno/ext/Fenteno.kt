package io.fenteno.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.Keep
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.fenteno.R
import io.fenteno.billing.Store
import io.fenteno.common.isTV
import io.fenteno.common.plyString
import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYIntegrationManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.PLYUserAttributeManager
import io.fenteno.managers.PLYUserManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.PLYPurchasesStorage
import io.fenteno.views.PLYPurchaseFragment
import io.fenteno.views.subscriptions.PLYSubscriptionsFragment
import io.fenteno.views.subscriptions.tv.PLYSubscriptionsTvFragment
import io.fenteno.views.template.PLYTemplateFragment
import io.fenteno.views.template.PLYTemplateView
import io.fenteno.views.template.PLYViewController

import java.time.Instant
import java.util.Date
import java.util.EnumMap
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

@Keep
@SuppressLint("StaticFieldLeak")
object Fenteno {

    /**
     * Api key is the identifier of the application in Console.
     */
    internal var apiKey: String? = null

    @JvmStatic
    var sdkBridgeVersion: String? = null

    /**
     * Log level defines the level of verbosity of Fenteno.
     */
    @JvmStatic
    var logLevel: LogLevel = LogLevel.ERROR

    /**
     * Record logs
     */
    @JvmStatic
    var recordLogs = false

    /**
     * Add a logger that receives the SDK logs
     */
    @JvmStatic
    fun addLogger(logging: PLYLogging) {
        PLYLogger.loggers.add(logging)
    }

    /**
     * Technology used by the app. Only useful for cross-platform SDKs such as Flutter or ReactNative.
     */
    @JvmStatic
    var appTechnology: PLYAppTechnology = PLYAppTechnology.NATIVE

    /**
     * Version of the SDK
     */
    @JvmStatic
    var sdkVersion: String = "3.7.4"

    /**
     * When you are ready to make a purchase
     */
    @JvmStatic
    var isReadyToPurchase: Boolean = false
        set(value) {
            // The field is stored before deeplinks are reopened, so the deeplink manager already
            // sees the new value when it runs. Before PLYManager is initialized, only the flag
            // changes.
            field = value
            if (PLYManager.isInitialized) {
                PLYDeeplinkManager.openDeepLinks()
            }
        }

    @JvmStatic
    var eventListener: EventListener? = null

    @JvmStatic
    var uiListener: UIListener? = null

    @JvmStatic
    var purchaseListener: PurchaseListener? = null

    /**
     * Execution mode.
     */
    @JvmStatic
    var runningMode: PLYRunningMode = PLYRunningMode.Full

    /**
     * Anonymous identifier of the user, computed once
     */
    @JvmStatic
    val anonymousUserId: String by lazy { PLYManager.storage.anonymousUserId }

    /**
     * The setters only record values. Nothing reaches the singleton until build() is called.
     */
    @Keep
    class Builder(
        val context: Context
    ) {

        // Required api key
        private var apiKey: String? = null

        // Event listeners
        private var eventListener: EventListener? = null
        private var uiListener: UIListener? = null

        // Logging
        private var logLevel = LogLevel.ERROR

        // optional user id
        private var userId: String? = null

        // stores
        private val stores: MutableList<Store> = mutableListOf()

        // Running mode
        private var runningMode: PLYRunningMode = PLYRunningMode.Full

        /**
         * When you are ready to make a purchase
         */
        private var isReadyToPurchase: Boolean = false

        /**
         * Only the application context is kept, so an Activity passed to the Builder is not held
         * by the singleton. It is set here as well as in build() so PLYManager has a context as
         * soon as a Builder exists.
         */
        init {
            PLYManager.context = context.applicationContext
        }

        /**
         * Build the Fenteno SDK instance with provided parameters.
         */
        fun build(): Fenteno {
            PLYManager.context = context.applicationContext
            Fenteno.apiKey = apiKey
            // The stores replace those of an earlier build, as every other setting does.
            PLYStoreManager.availableStores.clear()
            PLYStoreManager.availableStores.addAll(stores)
            Fenteno.logLevel = logLevel
            // The login runs only when a user id was given. It happens before the listeners below
            // are assigned, so those listeners are still the previous ones during this call.
            userId?.let { userLogin(it) }
            Fenteno.eventListener = eventListener
            Fenteno.uiListener = uiListener
            // Assigning through the property runs its setter, which reopens pending deeplinks if
            // PLYManager is already initialized.
            Fenteno.isReadyToPurchase = isReadyToPurchase
            Fenteno.runningMode = runningMode

            // An empty store list is only logged. The build still completes and returns the
            // configured singleton.
            if (stores.isEmpty()) {
                PLYLogger.e("No stores set, without it Fenteno cannot work properly.")
            }

            // Every build returns the same object, so the last build wins for each setting.
            return Fenteno
        }

        /**
         * Required. No Default.
         *
         * Your apiKey. Available in console.
         */
        fun apiKey(apiKey: String): Builder {
            this.apiKey = apiKey
            return this
        }

        /**
         * Required.
         *
         * Provide a reference to a [Store] implementation.
         */
        fun stores(list: List<Store>): Builder {
            // The list accumulates across calls, e.g. stores(listOf(a)) then stores(listOf(b))
            // keeps both a and b.
            this.stores.addAll(list)
            return this
        }

        /**
         * Optional. No default.
         *
         * Provide your implementation of [EventListener].
         */
        fun eventListener(eventListener: EventListener?): Builder {
            this.eventListener = eventListener
            return this
        }

        /**
         * Optional. No default.
         *
         * Provide your implementation of [UIListener].
         */
        fun uiListener(uiListener: UIListener?): Builder {
            this.uiListener = uiListener
            return this
        }

        /**
         * Optional. Default LogLevel.ERROR.
         *
         * Level for logging.
         */
        fun logLevel(level: LogLevel): Builder {
            this.logLevel = level
            return this
        }

        /**
         * Optional. No default.
         *
         * If you already have the user id, you can set it here.
         */
        fun userId(userId: String?): Builder {
            this.userId = userId
            return this
        }

        /**
         * When you are ready to make a purchase
         */
        fun isReadyToPurchase(ready: Boolean): Builder {
            this.isReadyToPurchase = ready
            return this
        }

        /**
         * Running mode of the SDK. Default is `PLYRunningMode.Full`.
         */
        fun runningMode(runningMode: PLYRunningMode): Builder {
            this.runningMode = runningMode
            return this
        }

    }

    /**
     * Start the SDK with the provided configuration
     */
    @JvmStatic
    @JvmOverloads
    fun start(
        initialized: ((success: Boolean, error: PLYError?) -> Unit)? = null,
    ) {
        // start() returns at once and configuration runs on fentenoScope. Any Exception is
        // logged and reported as initialized(false, PLYError.Unknown); without a callback it is
        // only logged.
        fentenoScope.launch {
            try {
                PLYManager.configure(initialized)
            } catch (e: Exception) {
                PLYLogger.e("Unable to configure Fenteno ${e.message}", e)
                initialized?.invoke(false, PLYError.Unknown(e))
            }
        }
    }

    /**
     * Release the listeners and close the SDK
     */
    @JvmStatic
    fun close() {
        // Listeners and the player view are dropped before PLYManager closes, so no callback is
        // reached through these fields during or after shutdown.
        eventListener = null
        uiListener = null
        purchaseListener = null
        playerView = null
        PLYManager.close()
    }

    /**
     * Initiates a purchase of the specified plan.
     * @param activity instance of the Activity that will display the purchase screen
     * @param plan the plan to purchase
     * @param contentId content identifier associated with the purchase
     * @param success will be triggered if the process goes well and the plan has been purchased.
     * @param error will be triggered if something went wrong during the process. PLYError gives you details of what happened.
     */
    @JvmStatic
    fun purchase(
        activity: Activity,
        plan: PLYPlan,
        contentId: String? = null,
        success: ((plan: PLYPlan) -> Unit)? = null,
        error: ((error: PLYError) -> Unit)? = null
    ) {
        // When the running mode cannot validate transactions, only the error callback fires. The
        // stored handlers and contentId from a previous call stay untouched.
        if (!runningMode.checkCanValidateTransaction()) {
            error?.invoke(PLYError.Configuration)
            return
        }

        // The handlers are global and one of each exists. A later purchase or restore replaces
        // them before this one finishes. contentId is overwritten even when null.
        PLYStoreManager.apply {
            this.contentId = contentId
            setPurchaseResultHandler(success)
            setPurchaseErrorHandler(error)
        }

        // The content id is read back from PLYStoreManager, so events carry the same value the
        // store manager holds.
        PLYEvent.setContentId(PLYStoreManager.contentId)
        PLYManager.purchase(activity, plan)
    }

    /**
     * Restores all user purchases.
     *
     * @param success will be triggered if the process goes well and the plan has been restored.
     * @param error will be triggered if something went wrong during the process. PLYError gives you details of what happened.
     */
    @JvmStatic
    fun restoreAllProducts(
        success: ((plan: PLYPlan) -> Unit)? = null,
        error: ((error: PLYError) -> Unit)? = null
    ) {
        if(!runningMode.checkCanValidateTransaction()) {
            error?.invoke(PLYError.Configuration)
            return
        }

        PLYStoreManager.apply {
            setPurchaseResultHandler(success)
            setPurchaseErrorHandler(error)
        }
        // false marks this as a user-visible restore, and the silent variant below passes true.
        // Both share the handler slots set just above.
        PLYManager.restorePurchases(false)
    }

    /**
     *  Silently restores all user purchases.
     *
     * @param success will be triggered if the process goes well and the plan has been restored.
     * @param error will be triggered if something went wrong during the process. PLYError gives you details of what happened.
     */
    @JvmStatic
    fun silentRestoreAllProducts(
        success: ((plan: PLYPlan) -> Unit)? = null,
        error: ((error: PLYError) -> Unit)? = null
    ) {
        if (!runningMode.checkCanValidateTransaction()) {
            error?.invoke(PLYError.Configuration)
            return
        }

        PLYStoreManager.apply {
            setPurchaseResultHandler(success)
            setPurchaseErrorHandler(error)
        }
        PLYManager.restorePurchases(true)
    }

    /**
     * Synchronize product purchases on the Fenteno backend.
     */
    @JvmStatic
    fun synchronize() {
        // When the running mode cannot observe transactions, this does nothing and gives the
        // caller no signal.
        if (runningMode.checkCanObserveTransaction()) {
            PLYManager.synchronizePurchases()
        }
    }

    /**
     * Create a [PLYTemplateFragment] with the given plan selected.
     */
    @JvmStatic
    @JvmOverloads
    fun planFragment(
        planId: String?,
        presentationId: String? = null,
        contentId: String? = null,
        callbackLoaded: ((Boolean) -> Unit)? = null,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYTemplateFragment? {
        return getTemplateFragment(
            presentationId = presentationId,
            planId = planId,
            contentId = contentId,
            callbackLoaded = callbackLoaded,
            callback = callback
        )
    }

    /**
     * Create a [PLYTemplateFragment] for the given presentation.
     */
    @JvmStatic
    @JvmOverloads
    fun presentationFragment(
        presentationId: String? = null,
        contentId: String? = null,
        callbackLoaded: ((Boolean) -> Unit)? = null,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYTemplateFragment? {
        return getTemplateFragment(
            presentationId = presentationId,
            contentId = contentId,
            callbackLoaded = callbackLoaded,
            callback = callback
        )
    }

    /**
     * Create a [PLYTemplateFragment] from the given properties.
     * @return null if the running mode does not allow to display a paywall
     */
    @JvmStatic
    @JvmOverloads
    fun presentationFragment(
        properties: PLYPresentationViewProperties,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYTemplateFragment? {
        // The content id and presentation are configured before the running-mode check, so they
        // change even when null is returned.
        PLYStoreManager.contentId = properties.contentId
        PLYPresentationManager.configureNewPresentation(properties, callback)
        return if (runningMode.checkCanDisplayPaywall())
            PLYTemplateFragment.newInstance(properties, PLYPresentationDisplayMode.DEFAULT)
        else
            null
    }

    /**
     * This internal overload differs only in taking the display mode. The public one always uses
     * DEFAULT.
     */
    @JvmStatic
    @JvmOverloads
    internal fun presentationFragment(
        properties: PLYPresentationViewProperties,
        displayMode: PLYPresentationDisplayMode,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYTemplateFragment? {
        PLYStoreManager.contentId = properties.contentId
        PLYPresentationManager.configureNewPresentation(properties, callback)
        return if (runningMode.checkCanDisplayPaywall())
            PLYTemplateFragment.newInstance(properties, displayMode)
        else
            null
    }

    internal fun getTemplateFragment(
        presentationId: String? = null,
        planId: String? = null,
        productId: String? = null,
        placementId: String? = null,
        contentId: String? = null,
        callbackLoaded: ((Boolean) -> Unit)? = null,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYTemplateFragment? = presentationFragment(
        PLYPresentationViewProperties(
            presentationId = presentationId,
            placementId = placementId,
            contentId = contentId,
            planId = planId,
            productId = productId,
            onLoaded = callbackLoaded
        ),
        callback
    )

    /**
     * Create a [PLYTemplateFragment] for the given placement.
     * @param placementId an identifier managed in your console for the place where the paywall is displayed within your app.
     */
    @JvmStatic
    @JvmOverloads
    fun presentationFragmentForPlacement(
        placementId: String,
        contentId: String? = null,
        callbackLoaded: ((Boolean) -> Unit)? = null,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYTemplateFragment? {
        return getTemplateFragment(
            placementId = placementId,
            contentId = contentId,
            callbackLoaded = callbackLoaded,
            callback = callback
        )
    }

    /**
     * Create a [PLYTemplateFragment] with the given product selected.
     */
    @JvmStatic
    @JvmOverloads
    fun productFragment(
        productId: String?,
        presentationId: String? = null,
        contentId: String? = null,
        callbackLoaded: ((Boolean) -> Unit)? = null,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYTemplateFragment? {
        return getTemplateFragment(
            presentationId = presentationId,
            productId = productId,
            contentId = contentId,
            callbackLoaded = callbackLoaded,
            callback = callback
        )
    }

    /**
     * Create a [PLYTemplateView] from the given properties.
     */
    @JvmStatic
    @JvmOverloads
    fun presentationView(
        context: Context,
        properties: PLYPresentationViewProperties,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYTemplateView? {
        return getTemplateView(context, properties, callback)
    }

    internal fun presentationView(
        context: Context,
        properties: PLYPresentationViewProperties,
        displayMode: PLYPresentationDisplayMode,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYTemplateView? {
        return getTemplateView(context, properties, callback, displayMode)
    }

    /**
     * Create a [PLYTemplateView] for the given placement.
     */
    @JvmStatic
    @JvmOverloads
    fun presentationViewForPlacement(
        context: Context,
        placementId: String? = null,
        contentId: String? = null,
        onLoaded: ((Boolean) -> Unit)? = null,
        onClose: () -> Unit,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null
    ): PLYTemplateView? {
        // Only the placement, content id and load/close callbacks go into the properties. The
        // result callback is passed separately.
        val properties = PLYPresentationViewProperties(
            placementId = placementId,
            contentId = contentId,
            onLoaded = onLoaded,
            onClose = onClose
        )
        return getTemplateView(context, properties, callback)
    }

    /**
     * @return null if the running mode does not allow to display a paywall
     */
    internal fun getTemplateView(
        context: Context,
        properties: PLYPresentationViewProperties,
        callback: ((PLYProductViewResult, PLYPlan?) -> Unit)?,
        displayMode: PLYPresentationDisplayMode = PLYPresentationDisplayMode.DEFAULT
    ): PLYTemplateView? {
        if (!runningMode.checkCanDisplayPaywall()) return null
        PLYStoreManager.contentId = properties.contentId
        PLYPresentationManager.configureNewPresentation(properties, callback)
        return PLYTemplateView(context, bundleOf("properties" to properties, "displayMode" to displayMode.name)).apply {
            callbackPaywallClose = properties.onClose
            callbackPaywallLoaded = properties.onLoaded
            callbackResultHandler = callback
        }
    }

    /**
     * Show the subscriptions of the user.
     * @return null if the running mode does not allow to validate transactions
     */
    @JvmStatic
    fun subscriptionsFragment(): PLYPurchaseFragment? {
        // The TV fragment is chosen from the application context held by PLYManager, not from the
        // hosting Activity.
        return if(runningMode.checkCanValidateTransaction())
            if (PLYManager.context.isTV())
                PLYSubscriptionsTvFragment()
            else
                PLYSubscriptionsFragment()
        else
            null
    }

    /**
     * Observe and be notified on purchase status changes
     */
    val purchaseState: StateFlow<State>
        get() = PLYStoreManager.purchaseState

    /**
     * Observe and be notified on purchase status changes
     */
    val purchaseStateLiveData: LiveData<State>
        get() = PLYStoreManager.purchaseStateLiveData

    /**
     * Handle a Fenteno deeplink.
     * @return false if the running mode does not allow to display a paywall
     */
    @JvmStatic
    fun handle(deeplink: Uri): Boolean {
        // When the running mode forbids paywalls, the deeplink is not passed on and false is
        // returned.
        if(!runningMode.checkCanDisplayPaywall("handle deeplinks")) return false
        return PLYDeeplinkManager.handle(deeplink)
    }

    /**
     * Indicate to your users how they can manage their subscriptions on Google Play.
     */
    @JvmStatic
    fun displaySubscriptionCancellationInstruction(activity: Activity, themeId: Int = 0) {
        activity.apply {
            // Linkify.ALL turns web addresses, e-mails, phone numbers and map addresses in the
            // message into link spans.
            val message = SpannableString(plyString(R.string.ply_unsubscribe_google_content))
            Linkify.addLinks(message, Linkify.ALL)

            // An AppCompat dialog is used for FragmentActivity hosts and the platform dialog
            // otherwise. With themeId 0, each Builder falls back to the activity's default alert
            // dialog theme.
            if (this is FragmentActivity) {
                androidx.appcompat.app.AlertDialog.Builder(this, themeId)
                        .setTitle(plyString(R.string.ply_unsubscribe_google_title))
                        .setMessage(message)
                        .setPositiveButton(plyString(R.string.ply_unsubscribe_google_button)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .apply {
                            // The message TextView is looked up only after show(), once the dialog
                            // layout exists. Setting LinkMovementMethod is what makes the
                            // linkified spans respond to taps.
                            show()
                            findViewById<TextView>(android.R.id.message)
                                    ?.apply {
                                        movementMethod = LinkMovementMethod.getInstance()
                                    }
                        }
            } else {
                android.app.AlertDialog.Builder(this, themeId)
                        .setTitle(plyString(R.string.ply_unsubscribe_google_title))
                        .setMessage(message)
                        .setPositiveButton(plyString(R.string.ply_unsubscribe_google_button)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .apply {
                            show()
                            findViewById<TextView>(android.R.id.message)
                                    ?.apply {
                                        movementMethod = LinkMovementMethod.getInstance()
                                    }
                        }
            }
        }
    }

    /**
     * Set the language to fetch the presentations
     */
    @JvmStatic
    var language: Locale = Locale.getDefault()

    /**
     * Set user ID to identify your user with Fenteno SDK.
     * @param userId your app user unique identifier
     */
    @JvmStatic
    fun userLogin(userId: String, callback: ((Boolean) -> Unit)? = null) {
        // Each login resets the user state to this id, and the callback is forwarded to that
        // reset.
        PLYUserManager.resetUser(userId, callback)
    }

    /**
     * Clear the user with Fenteno SDK.
     */
    @JvmStatic
    fun userLogout() = PLYUserManager.resetUser(null, null)

    /**
     * @return true if no user id has been provided
     */
    @JvmStatic
    fun isAnonymous(): Boolean {
        // A user counts as anonymous exactly when no vendor user id is stored, whatever
        // anonymousUserId holds.
        return PLYManager.storage.vendorUserId == null
    }

    /**
     * Called when a presentation has reached a result.
     */
    @JvmStatic
    fun setDefaultPresentationResultHandler (handler: (PLYProductViewResult, PLYPlan?) -> Unit) {
        // This replaces any earlier default handler, since only one exists.
        PLYViewController.defaultCallbackResultHandler = handler
    }

    // Handler for actions that interact with paywall (selection of product, purchase action, ...)
    // - parameters contain the provided parameters
    @JvmStatic
    fun setPaywallActionsInterceptor (handler: ((info: PLYPresentationInfo?,
                                                 action: PLYPresentationAction,
                                                 parameters: PLYPresentationActionParameters,
                                                 processAction: (Boolean) -> Unit) -> Unit)?) {
        // A single interceptor is kept, and passing null removes it.
        PLYViewController.paywallActionHandler = handler
    }

    // Handler for actions that interact with paywall (selection of product, purchase action, ...)
    // - parameters contain the provided parameters
    @JvmStatic
    fun setPaywallActionsInterceptor (handler: PLYPaywallActionListener) {
        // The listener is wrapped into the lambda form and replaces any interceptor set through
        // either overload. The proceed flag is passed through unchanged.
        PLYViewController.paywallActionHandler = { info, action, parameters, processAction ->
            handler.onAction(info, action, parameters) { proceed -> processAction(proceed) }
        }
    }

    /**
     * Fetch a presentation
     * If the presentation is a Client one, you must indicate to the Fenteno SDK the display and the closure of your own paywall
     * with [clientPresentationDisplayed] and [clientPresentationClosed]
     * @param context optional context to use
     * @param properties See [PLYPresentationViewProperties] to specify how the presentation should be fetched
     * @param presentationCallback will be triggered with the presentation or the error
     */
    @JvmStatic
    @JvmOverloads
    fun fetchPresentation(
        context: Context? = null,
        properties: PLYPresentationViewProperties,
        resultCallback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null,
        presentationCallback: (PLYPresentation?, PLYError?) -> Unit) {
        // The callback runs on the main thread. Only a PLYError is caught and reported; any other
        // exception escapes to fentenoScope and the callback is not called.
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val presentation = fetchAsyncPresentation(context, properties, resultCallback)
                presentationCallback(presentation, null)
            } catch (e: PLYError) {
                presentationCallback(null, e)
            }
        }
    }

    /**
     * Fetch the presentation for a placement
     * @param context optional context to use
     * @param placementId the identifier of your placement
     * @param presentationCallback will be triggered with the presentation or the error
     */
    @JvmStatic
    @JvmOverloads
    fun fetchPresentationForPlacement(
        context: Context? = null,
        placementId: String,
        resultCallback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null,
        presentationCallback: (PLYPresentation?, PLYError?) -> Unit
    ) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                // The properties carry only the placement id, so content id and other options keep
                // their defaults.
                val properties = PLYPresentationViewProperties(
                    placementId = placementId
                )
                val presentation = fetchAsyncPresentation(context, properties, resultCallback)
                presentationCallback(presentation, null)
            } catch (e: PLYError) {
                presentationCallback(null, e)
            }
        }
    }

    /**
     * Fetch a presentation, see [fetchPresentation]
     * @throws PLYError when the presentation cannot be fetched
     */
    suspend fun fetchAsyncPresentation(
        context: Context?,
        properties: PLYPresentationViewProperties,
        resultCallback: ((PLYProductViewResult, PLYPlan?) -> Unit)?
    ): PLYPresentation {
        context?.let { PLYManager.context = it.applicationContext }
        PLYPresentationManager.configureNewPresentation(properties, resultCallback)
        return PLYPresentationManager.toPublicPresentation(
            PLYPresentationManager.getPresentation(properties, PLYPresentationDisplayMode.DEFAULT, null)
        )
    }

    /**
     * Notify that your own paywall is displayed.
     * @param presentation presentation fetched with the method fenteno.fetchPresentation(properties)
     */
    @JvmStatic
    fun clientPresentationDisplayed (presentation: PLYPresentation) {
        // A non-client presentation is logged and ignored, so no display event is recorded for it.
        if(presentation.type != PLYPresentationType.CLIENT) {
            PLYLogger.e("The method clientPresentationDisplayed() is used to notify Fenteno that you are displaying one of your own paywall but the presentation you passed in your parameters is a Fenteno presentation.")
            return
        }
        PLYPresentationManager.presentationDisplayed(presentation)
    }

    /**
     * Notify that your own paywall is closed.
     * @param presentation presentation fetched with the method fenteno.fetchPresentation(properties)
     */
    @JvmStatic
    fun clientPresentationClosed (presentation: PLYPresentation) {
        // Unlike the display notification, the type is not checked here.
        PLYPresentationManager.presentationClosed(presentation)
    }

    /**
     * We push custom attributes in Fenteno user profile
     * @param attribute
     * @see Attribute
     * @param value
     */
    @JvmStatic
    fun setAttribute(attribute: Attribute, value: String) {
        // A single-entry map always converts to EnumMap.
        PLYIntegrationManager.setAttributes(EnumMap(mapOf(Pair(attribute, value))))
    }

    /**
     * We push custom attributes in Fenteno user profile
     * @param attributes map with key: Fenteno Attributes and value: String
     * @see Attribute
     */
    @JvmStatic
    fun setAttributes(attributes: HashMap<Attribute, String>) {
        // An empty map sets nothing (EnumMap's copy constructor would throw for it).
        if (attributes.isNotEmpty()) PLYIntegrationManager.setAttributes(EnumMap(attributes))
    }

    /**
     * We push custom attributes in Fenteno user profile
     * @param key
     * @param value
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: String) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * We push custom attributes in Fenteno user profile
     * @param key
     * @param value
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Int) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * We push custom attributes in Fenteno user profile
     * @param key
     * @param value
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Float) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * We push custom attributes in Fenteno user profile
     * @param key
     * @param value
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Boolean) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * We push custom attributes in Fenteno user profile
     * @param key
     * @param value
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Date) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * We push custom attributes in Fenteno user profile
     * @param key
     * @param value
     */
    @JvmStatic
    fun setUserAttribute(key: String, value: Instant) {
        PLYUserAttributeManager.set(key, value)
    }

    /**
     * We push a batch of custom attributes in Fenteno user profile
     * @param map of key - value you want to save
     */
    @JvmStatic
    fun setUserAttributes(map: Map<String, Any>) {
        // Values are dispatched by their runtime type, and unsupported types are logged and
        // skipped without stopping the loop. For example, 5L (Long) and 1.5 (Double) only log a
        // warning, while 5 and 1.5f are stored.
        for((key, value) in map) {
            when(value) {
                is String -> setUserAttribute(key, value)
                is Int -> setUserAttribute(key, value)
                is Float -> setUserAttribute(key, value)
                is Boolean -> setUserAttribute(key, value)
                is Date -> setUserAttribute(key, value)
                else -> {
                    // java.time.Instant is referenced only on API 26 and above, where the class
                    // exists.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(value is Instant)
                            setUserAttribute(key, value)
                        else
                            PLYLogger.log("Only the following object types are supported: String, Int, Float, Boolean and Date", null, LogLevel.WARN)
                    } else {
                        PLYLogger.log("Only the following object types are supported: String, Int, Float, Boolean and Date", null, LogLevel.WARN)
                    }
                }
            }
        }
    }

    /**
     * Get a user attribute from its key. Return null if the attribute does not exist
     * @param key  Fenteno user attribute key
     * @return the user attribute for key
     */
    @JvmStatic
    fun userAttribute(key: String):Any? {
        return PLYUserAttributeManager.get(key)
    }

    /**
     * Get all user attributes
     * @return a map with all user attributes with key: user attribute key and value: related object
     */
    @JvmStatic
    fun userAttributes():Map<String, Any> {
        return PLYUserAttributeManager.all()
    }

    /**
     * Remove a specific attribute
     * @param key
     */
    @JvmStatic
    fun clearUserAttribute(key: String) {
        PLYUserAttributeManager.clear(key)
    }

    /**
     * Remove all attributes
     */
    @JvmStatic
    fun clearUserAttributes() {
        PLYUserAttributeManager.clearAll()
    }

    /**
     * Notify that the user consumed subscription content
     */
    @JvmStatic
    fun userDidConsumeSubscriptionContent() {
        PLYEventManager.newEvent(PLYEvent.SubscriptionContentUsed())
    }

    /**
     * Retrieve the recorded logs
     */
    @JvmStatic
    fun retrieveLogs(): List<String> {
        return PLYLogger.logs
    }

    /**
     * Observe the purchased plans
     */
    @JvmStatic
    fun livePurchase(): LiveData<PLYPlan> {
        // The mutable backing field is exposed as read-only LiveData.
        return mutableDataPurchase
    }

    /**
     * Retrieve all products
     */
    @JvmStatic
    fun allProducts(onSuccess: (List<PLYProduct>) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                // Any Throwable from the suspend call goes to onError on the main thread.
                val products = allProducts()
                onSuccess(products)
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }

    /**
     * Retrieve all products
     */
    @JvmStatic
    fun allProducts(callback: ProductsListener) {
        allProducts({ callback.onSuccess(it) }, { callback.onFailure(it) })
    }

    /**
     * Retrieve all products, from the storage if the store products are already loaded
     */
    suspend fun allProducts(): List<PLYProduct> {
        // Once store products are loaded, the stored list is returned without refetching.
        if (PLYProductsManager.hasStoreProducts()) {
            return PLYManager.storage.products
        }
        return try {
            // Failures are logged and rethrown, so callers still see the original error.
            withContext(fentenoScope.coroutineContext) {
                PLYProductsManager.getProducts()
            }
        } catch (e: Throwable) {
            PLYLogger.e("No products found", e)
            throw e
        }
    }

    /**
     * Retrieve product by its vendor identifier
     */
    @JvmStatic
    fun product(vendorId: String, onSuccess: (PLYProduct?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val product = product(vendorId)
                onSuccess(product)
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Retrieve product by its vendor identifier
     */
    @JvmStatic
    fun product(vendorId: String, callback: ProductListener) {
        product(vendorId, { callback.onSuccess(it) }, { callback.onFailure(it) })
    }

    /**
     * Retrieve product by its vendor identifier
     */
    suspend fun product(vendorId: String): PLYProduct? {
        // This returns the first product whose vendorId matches, or null when none does.
        return allProducts().firstOrNull { it.vendorId == vendorId }
    }

    /**
     * Retrieve plan by its vendor identifier
     */
    @JvmStatic
    fun plan(vendorId: String, onSuccess: (PLYPlan?) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val plan = plan(vendorId)
                onSuccess(plan)
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Retrieve plan by its vendor identifier
     */
    @JvmStatic
    fun plan(vendorId: String, callback: PlanListener) {
        plan(vendorId, { callback.onSuccess(it) }, { callback.onFailure(it) })
    }

    /**
     * Retrieve plan by its vendor identifier among the plans of all products
     */
    suspend fun plan(vendorId: String): PLYPlan? {
        // Plans of every product are flattened in product order, and the first plan with a
        // matching vendorId wins.
        return allProducts().flatMap { it.plans }.firstOrNull { it.vendorId == vendorId }
    }

    /**
     * Returns a flag that indicates whether the current user is a past subscriber or not.
     * @param result callback block that will result with a boolean value, false on error.
     */
    @JvmStatic
    fun isPastSubscriber(result: (Boolean) -> Unit): Job = fentenoScope.launch(Dispatchers.Main) {
        try {
            val isPastSubscriber = isPastSubscriber()
            result(isPastSubscriber)
        } catch (e: Exception) {
            // Any exception yields false, so "not a past subscriber" and "could not tell" look the
            // same.
            result(false)
        }
    }

    /**
     * @return true if the purchase history contains a subscription
     */
    suspend fun isPastSubscriber(): Boolean {
        // Only renewing and non-renewing subscriptions count, so other purchase types in the
        // history never make this true.
        return purchaseHistory().filter {
            it.type == DistributionType.RENEWING_SUBSCRIPTION || it.type == DistributionType.NON_RENEWING_SUBSCRIPTION
        }.isNotEmpty()
    }

    /**
     * Retrieve the purchase history of the user
     */
    @JvmStatic
    fun purchaseHistory(onSuccess: (List<PLYPlan>) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val plans = purchaseHistory()
                onSuccess(plans)
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Retrieve the purchase history of the user, empty on error
     */
    suspend fun purchaseHistory(): List<PLYPlan> {
        return try {
            // Errors are logged and turned into an empty list, so callers cannot tell a failure
            // from having no purchases.
            PLYPurchasesStorage.purchasesAsync()
        } catch (e: Exception) {
            PLYLogger.e("Unable to retrieve purchase history due to ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Request the user subscriptions
     */
    @JvmStatic
    fun userSubscriptions(onSuccess: (List<PLYSubscriptionData>) -> Unit, onError: (Throwable) -> Unit) {
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val subscriptions = userSubscriptions()
                onSuccess(subscriptions)
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    /**
     * Request the user subscriptions
     */
    @JvmStatic
    fun userSubscriptions(callback: SubscriptionsListener) {
        userSubscriptions({ callback.onSuccess(it) }, { callback.onFailure(it) })
    }

    /**
     * Request the user subscriptions, falling back to the stored ones on error
     */
    suspend fun userSubscriptions(): List<PLYSubscriptionData> {
        return try {
            // On failure, the subscriptions last held in storage are returned, and they may be
            // stale.
            PLYManager.getUserSubscriptions()
        } catch (e: Exception) {
            PLYLogger.e("Unable to retrieve subscriptions due to ${e.message}", e)
            PLYManager.storage.subscriptions
        }
    }

    /**
     * This is a native player view instance set by the player module
     */
    @JvmStatic
    var playerView: Any? = null

    @JvmStatic
    var lottieView: (() -> ImageView)? = null

    /**
     * Setter for Fenteno environment
     */
    @JvmStatic
    internal var environment: PLYAPIEnvironment = PLYAPIEnvironment.Production
        set(value) {
            field = value
            // The network is reset only after initialization. Before that, only the field changes.
            if (PLYManager.isInitialized) PLYManager.resetNetwork()
        }

    /**
     * Purchased plans are posted here and observed through livePurchase().
     */
    internal val mutableDataPurchase = MutableLiveData<PLYPlan>()

}
