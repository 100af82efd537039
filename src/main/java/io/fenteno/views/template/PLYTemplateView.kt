/*
 * Shows one paywall presentation inside a FrameLayout, from loading spinner to rendered component
 * tree, and reports how the user left it. On attach it reads colours and the presentation id from
 * the arguments Bundle or the shared savedState, fills any unset callbacks from
 * PLYPresentationManager.propertiesLoaded, checks the configuration, and then loads a cached or
 * freshly fetched presentation. It collects TemplateViewState values from PLYTemplateViewModel on
 * the main thread and turns them into dialogs, purchases, new screens, refreshes or closing.
 * onLoaded reveals the content once per presentation. On detach, a view with no PLYViewController
 * listeners left reports the result and closes the session; otherwise the underlying
 * presentation's session is started again.
 */
package io.fenteno.views.template

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.fenteno.R
import io.fenteno.common.getActivity
import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.common.openPDFUrl
import io.fenteno.common.plyString
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationDisplayMode
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.getComponentView
import io.fenteno.views.getCurrentDate
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.containers.ContainerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

@SuppressLint("ViewConstructor")
class PLYTemplateView @JvmOverloads constructor(
    context: Context,
    private val arguments: Bundle? = null,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), DefaultLifecycleObserver,
    CoroutineScope {

    companion object {
        /**
         * Shared by every instance in the process. onAttachedToWindow uses it as a fallback for
         * colours and the presentation id, each successful refresh resets it to null, and onPause
         * cleans up only while it is null.
         */
        private var savedState: SavedState? = null
    }

    /**
     * Written and read in the same field order: superState, backgroundColor, progressColor,
     * presentationId. Changing one side without the other shifts every following value.
     */
    private class SavedState : BaseSavedState {

        /**
         * Keeps the same superState that was passed to super, so writeToParcel can put it first
         * and createFromParcel can hand it back to the constructor.
         */
        private val parcelable: Parcelable?
        val backgroundColor: String?
        val progressColor: String?
        val presentationId: String?

        constructor(
            superState: Parcelable?,
            backgroundColor: String?,
            progressColor: String?,
            presentationId: String?,
        ) : super(superState) {
            this.parcelable = superState
            this.backgroundColor = backgroundColor
            this.progressColor = progressColor
            this.presentationId = presentationId
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(parcelable, flags)
            dest.writeString(backgroundColor)
            dest.writeString(progressColor)
            dest.writeString(presentationId)
        }

        companion object CREATOR : Parcelable.Creator<SavedState> {
            /**
             * Reads the nested parcelable with SavedState's own class loader, then the three
             * strings in the order writeToParcel wrote them.
             */
            override fun createFromParcel(parcel: Parcel): SavedState =
                SavedState(
                    parcel.readParcelable(SavedState::class.java.classLoader),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                )

            override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
        }
    }

    /**
     * A var because onAttachedToWindow builds a new model when the view is attached again after a
     * detach has destroyed the old one.
     */
    private var model: PLYTemplateViewModel = PLYTemplateViewModel(context)

    /**
     * Used by close() in place of removing the view from its parent. If still null at attach, it
     * is taken from propertiesLoaded.onClose.
     */
    var callbackPaywallClose: (() -> Unit)? = null
    /**
     * Called at most once per view: with true on the first onLoaded, or with false on LoadFailure.
     * It is set to null after either call, so the other outcome is never reported.
     */
    var callbackPaywallLoaded: ((Boolean) -> Unit)? = null
    /**
     * When set, it takes precedence over PLYViewController.defaultCallbackResultHandler in
     * onViewDestroyed.
     */
    var callbackResultHandler: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null

    /**
     * Becomes true after the first onLoaded, so the PresentationViewed event is sent only once
     * even across refreshes.
     */
    private var isLoaded: Boolean = false
    private var isReady: Boolean = false
    /**
     * Stops onViewDestroyed from running twice, because both onPause and the real detach can reach
     * it. It is reset when the view is attached again.
     */
    private var closed: Boolean = false

    /**
     * Set only by onCreate when the lifecycle owner is an Activity. getActivity prefers it over
     * looking up the context, and both onDetachedFromWindow and onDestroy clear it.
     */
    private var lifecycleActivity: Activity? = null

    /**
     * Replaced in onAttachedToWindow once cancelled. Cancelling it stops the state collector and
     * every coroutine launched through coroutineContext.
     */
    private var job = SupervisorJob()

    /**
     * Resolved on first use, which comes after init has inflated the layout. Both the TV and the
     * phone layout must contain contentLoadingProgress.
     */
    private val contentLoadingProgress: ProgressBar by lazy {
        findViewById(R.id.contentLoadingProgress)
    }

    /**
     * Cleared at the start of each refresh and set by onLoaded. While true, onLoaded and display
     * do nothing for the current presentation.
     */
    var viewLoaded = false
    /**
     * Everything launched in this scope runs on the main thread and is cancelled by job.cancel()
     * on detach; the next attach makes a new job. SupervisorJob keeps one failing child from
     * cancelling its siblings.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Start point for the elapsed-millisecond timings written to the internal log.
     */
    var launchedTimeMs: Long = 0

    /**
     * When the context is a LifecycleOwner, registering here brings this observer up to the
     * owner's current state, so onCreate can fire straight away and record the Activity.
     */
    init {
        (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
        // A generated id gives the view an identity inside the window hierarchy, which Android
        // uses when saving view state.
        id = ViewCompat.generateViewId()
        launchedTimeMs = System.currentTimeMillis()

        // Stays null when there are no arguments or no properties entry. Every later copy(...) on
        // it then also yields null.
        model.viewProperties = arguments?.getParcelable("properties")

        // Both layouts must provide the content frame and contentLoadingProgress. The close button
        // is looked up null-safely, so a layout may leave it out.
        if (context.isTV())
            inflate(context, R.layout.ply_template_tv_view, this)
        else
            inflate(context, R.layout.ply_template_view, this)
    }

    override fun onAttachedToWindow() {

        super.onAttachedToWindow()

        // A detach tore down the job, the model, the lifecycle observer and the result report, so
        // a view attached again gets them back.
        if (job.isCancelled) {
            job = SupervisorJob()
            // The fresh model takes over the old model's viewProperties, so the same presentation
            // and placement ids are still used after re-attaching.
            model = PLYTemplateViewModel(context).also { it.viewProperties = model.viewProperties }
            (context as? LifecycleOwner)?.lifecycle?.addObserver(this)
            // Lets the next detach run the result reporting in onViewDestroyed again.
            closed = false
        }

        // Each state the model emits is passed to onStateChanged on the main thread until the job
        // is cancelled.
        launch {
            model.state.collect(::onStateChanged)
        }

        // The content stays hidden behind the spinner until onLoaded swaps their visibility.
        val contentView = findViewById<FrameLayout>(R.id.content)
        contentView.visibility = View.INVISIBLE
        contentLoadingProgress.visibility = View.VISIBLE

        // May be null. In that case the callback defaults below stay unset.
        val props = PLYPresentationManager.propertiesLoaded
        // Arguments win over the shared savedState, and savedState is only used when the argument
        // is absent.
        val mainBackground = arguments?.getString("backgroundColor") ?: savedState?.backgroundColor
        val progressColor = arguments?.getString("progressColor") ?: savedState?.progressColor
        // An explicit presentationId already in viewProperties is kept; the derived value only
        // fills a null. Example: presentationId null and cachedPresentationId "a" gives
        // presentationId "a".
        val presentationId = model.viewProperties?.cachedPresentationId ?: savedState?.presentationId
        model.viewProperties = model.viewProperties?.copy(
            presentationId = model.viewProperties?.presentationId ?: presentationId,
        )

        if (mainBackground != null) {
            // Color.WHITE is the fallback passed to parseColor. Without a background argument or
            // saved value, the view keeps its current background.
            setBackgroundColor(mainBackground.parseColor(Color.WHITE))
        }

        if (progressColor != null) {
            // With no progress colour, the spinner uses the ply_white_tv colour resource on every
            // device type, not only on TV.
            contentLoadingProgress.indeterminateTintList = ColorStateList.valueOf(progressColor.parseColor(Color.BLACK))
        } else {
            contentLoadingProgress.indeterminateTintList =
                ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.ply_white_tv, null))
        }

        // Pads the content's bottom by the system window inset so nothing sits under the
        // navigation bar. clipToPadding false still lets children draw in that padding. The insets
        // are returned as they came in.
        contentView.setOnApplyWindowInsetsListener { _, insets ->
            contentView.setPaddingRelative(
                0,
                0,
                0,
                insets.systemWindowInsetBottom,
            )
            contentView.clipToPadding = false

            insets
        }

        // Only callbacks the host left unset are filled in, so callbacks assigned before attach
        // win.
        if (callbackPaywallLoaded == null) {
            callbackPaywallLoaded = props?.onLoaded
        }
        if (callbackPaywallClose == null) {
            callbackPaywallClose = props?.onClose
        }
        if (callbackResultHandler == null) {
            callbackResultHandler = props?.resultHandler
        }

        // Takes the last cached entry whose vendorId and placementId both match. If viewProperties
        // is null, both sides compare with null, so only entries with a null vendorId and a null
        // placementId match.
        val presentation = PLYPresentationManager.cachedPresentations.lastOrNull { it.vendorId == model.viewProperties?.presentationId && it.placementVendorId == model.viewProperties?.placementId }

        // This scope shares the view's job, so a detach during verification cancels the load. When
        // verification fails, the controller is closed and nothing is fetched.
        CoroutineScope(coroutineContext).launch {

            if (!model.verifyConfiguration()) {
                PLYViewController.close()
                return@launch
            }

            refreshPresentation(presentation)
        }
    }

    private suspend fun refreshPresentation(cache: PLYInternalPresentation? = null) {
        // Lets display and onLoaded run again for the presentation about to be shown.
        viewLoaded = false

        PLYLogger.internalLog("Refresh started in ${System.currentTimeMillis() - launchedTimeMs}")

        // Views are touched only while attached. A refresh that starts after a detach still goes
        // on to resolve the presentation.
        if (isAttachedToWindow) {
            val contentView = findViewById<FrameLayout>(R.id.content)
            contentView.visibility = View.INVISIBLE
            contentLoadingProgress.visibility = View.VISIBLE
        }

        // The stored string must match a PLYPresentationDisplayMode name exactly, because valueOf
        // throws IllegalArgumentException for any other value.
        val displayMode = arguments?.getString("displayMode")
            ?: PLYPresentationDisplayMode.DEFAULT.name

        // The cache wins. Otherwise the model fetches by the template argument. If both give null,
        // the method returns with the spinner still showing and isReady unchanged.
        val presentation = cache ?: model.getPresentation(arguments?.getString(
            "template"),
            PLYPresentationDisplayMode.valueOf(displayMode)
        ) ?: return

        isReady = true

        // Clear previous ids
        PLYEvent.clearPlans()
        // Re-registers every plan of the new presentation with PLYEvent after the previous ones
        // were cleared.
        val plans = PLYPresentationManager.fetchAllPlans(presentation)
        plans.forEach {
            PLYEvent.addPlan(it)
        }

        model.presentation = presentation
        model.properties = PresentationProperties(presentation)

        // Keeps viewProperties pointing at the presentation actually shown, including one that
        // came from the model instead of the cache.
        model.viewProperties = model.viewProperties?.copy(presentationId = presentation.vendorId)

        // Update session manager with new presentation for new presentation ID
        PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(presentation))

        // Once a presentation is shown, later attaches no longer fall back to the shared saved
        // colours or id.
        savedState = null
        // Launches the rendering and does not wait for it; display returns the Job.
        display(presentation)
    }

    /**
     * Reached from the Loaded state and from the one-second fallback in display. Setting
     * viewLoaded before launching turns the second caller into a no-op.
     */
    fun onLoaded() {

        if (viewLoaded) return

        PLYLogger.internalLog("onLoaded called in ${System.currentTimeMillis() - launchedTimeMs}")

        // Only the first display in a session is timestamped; later loads keep the original time.
        if (PLYSessionManager.displayedStartedAt == null)
            PLYSessionManager.displayedStartedAt = getCurrentDate()

        viewLoaded = true

        // The controller calls run on the main thread, the selection work moves to
        // Dispatchers.Default, and the code then returns to the main thread to change visibility.
        CoroutineScope(coroutineContext).launch {
            PLYViewController.applyDimensionsConstraints()
            PLYViewController.current?.onDisplayed()

            withContext(Dispatchers.Default) {
                PLYViewController.applySelectedForPresentation(null, PLYViewController.current?.presentation?.defaultPresentationVendorId)
                applySelectedForPlan()

                PLYLogger.internalLog("Finished apply selected in ${System.currentTimeMillis() - launchedTimeMs}")
            }

            // GONE is the View.GONE constant inherited from View.
            contentLoadingProgress.visibility = GONE
            findViewById<FrameLayout>(R.id.content).visibility = View.VISIBLE

            PLYLogger.internalLog("View visible in ${System.currentTimeMillis() - launchedTimeMs}")

            // Triggers the insets listeners again now that the content and close button can be
            // laid out.
            ViewCompat.requestApplyInsets(this@PLYTemplateView)

            val closeButton = findViewById<ImageView>(R.id.buttonCloseTemplate)

            // Visible only when the presentation allows it and viewProperties does not set
            // displayCloseButton to false. A null presentation hides the button.
            closeButton?.visibility = if (displayCloseButton()) View.VISIBLE else View.GONE
            closeButton?.imageTintList = ColorStateList.valueOf(PLYViewController.current?.presentation?.closeButtonColor.parseColor(Color.BLACK))
            // Offsets the button from the status bar and the right system inset. For example, a 24
            // top inset gives topMargin 24 plus 4.px().
            closeButton?.setOnApplyWindowInsetsListener { _, insets ->
                val top = insets.systemWindowInsetTop
                val end = insets.systemWindowInsetRight

                // LayoutParams here means FrameLayout.LayoutParams, because this class extends
                // FrameLayout.
                closeButton.layoutParams = (closeButton.layoutParams as LayoutParams).apply {
                    topMargin = top + 4.px()
                    rightMargin = end + 4.px()
                }

                insets
            }

            closeButton?.setOnClickListener {
                PLYViewController.close()
            }

            // Only the first load of this view sends PresentationViewed and reports true. Clearing
            // the callback also stops a later LoadFailure from reporting false.
            if (!isLoaded()) {
                PLYEventManager.newEvent(PLYEvent.PresentationViewed(PLYPresentationManager.networkRequestDuration))

                callbackPaywallLoaded?.invoke(true)
                callbackPaywallLoaded = null
            }
            setLoaded(true)

            PLYLogger.internalLog("View loaded in ${System.currentTimeMillis() - launchedTimeMs}")
        }
    }

    /**
     * A null presentation gives false, while a null viewProperties still allows the button if the
     * presentation does.
     */
    private fun displayCloseButton(): Boolean {
        return PLYViewController.current?.presentation?.isCloseButtonVisible == true && model.viewProperties?.displayCloseButton != false
    }

    /**
     * Runs on the main thread through the collector launched in onAttachedToWindow. Each branch
     * maps one model state to one UI action, and Empty does nothing.
     */
    internal fun onStateChanged(state: TemplateViewState) {
        when (state) {
            is TemplateViewState.ConfirmPurchase -> confirmPurchase(
                state.name,
                state.plan,
                state.onCancelled,
            )

            is TemplateViewState.DisplayAlert -> displayAlert(state.alert, state.block)
            TemplateViewState.Loaded -> onLoaded()
            // Selects the presentation's default plan again, clearing the current selection first.
            TemplateViewState.DefaultPlanLoaded -> CoroutineScope(coroutineContext).launch {
                applySelectedForPlan()
            }

            is TemplateViewState.OpenPresentation -> openPresentation(state.id)
            is TemplateViewState.OpenPlacement -> openPlacement(state.id)
            // Called without a cache, so the presentation is always fetched again through the
            // model.
            TemplateViewState.RefreshPresentation -> CoroutineScope(coroutineContext).launch {
                refreshPresentation()
            }

            TemplateViewState.RestoreState -> restoreState()
            TemplateViewState.SelfClose -> close()
            TemplateViewState.Empty -> {}
            // Reports the failure only if the loaded callback has not fired yet.
            TemplateViewState.LoadFailure -> {
                callbackPaywallLoaded?.invoke(false)
                callbackPaywallLoaded = null
            }

            is TemplateViewState.OpenExternalDeepLink ->
                launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(state.url)), state.url)

            is TemplateViewState.OpenPDF -> context.openPDFUrl(state.url)
            // Any exception from starting the activity is caught and logged inside launchIntent.
            TemplateViewState.OpenPromoCode ->
                launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(PLYStoreManager.promoCodeUrl)), "store for promo code")

            is TemplateViewState.OpenWebView -> try {
                // TV devices open PLYTVLinkActivity and others open PLYWebViewActivity. The title
                // falls back to the URL's host, then to an empty string.
                if (context.isTV()) {
                    launchIntent(
                        PLYTVLinkActivity.newIntent(
                            context,
                            state.url,
                            state.title ?: (Uri.parse(state.url).host ?: "")
                        ),
                        state.url
                    )
                } else {
                    launchIntent(
                        PLYWebViewActivity.newIntent(
                            context,
                            state.url,
                            state.title ?: (Uri.parse(state.url).host ?: "")
                        ),
                        state.url
                    )
                }
            } catch (e: ActivityNotFoundException) {
                // Logs the URL and the exception instead of letting it escape the collector.
                PLYLogger.e("Unable to display ${state.url}", e)
            }

            is TemplateViewState.Purchase -> model.purchase(getActivity(), state.plan)
        }
    }

    /**
     * Clears selectedPlanId first so the controller applies the presentation's default plan vendor
     * id. reset is passed through unchanged.
     */
    private suspend fun applySelectedForPlan(reset: Boolean = true) {
        PLYViewController.current?.selectedPlanId = null
        PLYViewController.applySelectedForPlan(
            null,
            PLYViewController.current?.presentation?.defaultPlanVendorId,
            reset
        )
    }

    /**
     * Runs on the main thread under the view's job, so detaching cancels it along with its timeout
     * child.
     */
    private fun display(presentation: PLYInternalPresentation): Job = CoroutineScope(coroutineContext).launch {
        // Skips a presentation that arrives after detach, or after onLoaded has already run for
        // the current one.
        if (!this@PLYTemplateView.isAttachedToWindow) return@launch
        if (viewLoaded) return@launch

        PLYLogger.internalLog("Display called in ${System.currentTimeMillis() - launchedTimeMs}")

        val contentView = findViewById<FrameLayout>(R.id.content)

        // The view and the content frame get the same colour, with white as the parseColor
        // fallback.
        setBackgroundColor(presentation.backgroundColor.parseColor(Color.WHITE))
        contentView.setBackgroundColor(presentation.backgroundColor.parseColor(Color.WHITE))

        // Removes the previous presentation's tree before a refreshed one is built.
        contentView.removeAllViews()

        val rootElement = presentation.root
        if (rootElement != null) {
            // When no component view is built, the content stays empty and no timeout is started,
            // so only a Loaded state can reveal the view.
            val fentenoView = contentView.getComponentView(rootElement)
            fentenoView?.componentView?.apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                if (fentenoView is ContainerView) {
                    // Registers the root container with PLYViewController so its later selection
                    // and label updates reach it.
                    PLYViewController.addContainer(fentenoView)
                }

                contentView.addView(this)

                // Fallback in case the content never reports itself as loaded
                launch(Dispatchers.Default) {
                    // Waits 1000 ms on Dispatchers.Default. onLoaded then does its UI work in a
                    // main-thread coroutine of its own.
                    delay(1000)
                    if (!viewLoaded) {
                        PLYLogger.internalLog("Load display from timeout in ${System.currentTimeMillis() - launchedTimeMs}")
                        this@PLYTemplateView.onLoaded()
                    }
                }
            }
        }

        // Only logs a warning; the paywall is still shown.
        if (Fenteno.isAnonymous() && PLYViewController.paywallActionHandler == null) {
            PLYLogger.w(
                "Your app is showing paywalls to anonymous users but doesn't listen to Login tapped button event. " +
                    "You shall use `Fenteno.setPaywallActionsInterceptor() to listen to that event " +
                    "and display your login view or identify your user using `Fenteno.userLogin()`"
            )
        }

        // Asks Fenteno.allProducts() once more and checks again. On success all labels are
        // refreshed; otherwise a StoreProductFetchFailed event is recorded.
        if (!PLYProductsManager.hasStoreProducts()) {
            PLYLogger.w("Trying again to retrieve ${PLYStoreManager.storeType} products to purchase")
            Fenteno.allProducts()

            if (PLYProductsManager.hasStoreProducts()) {
                PLYViewController.updateAllLabels()
            } else {
                PLYLogger.w("No products were found in ${PLYStoreManager.storeType} to purchase")
                PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(null))
            }
        }

        // Focus setup runs only when getDeviceType reports "TV".
        if (context.getDeviceType() == "TV")
            PLYViewController.setupFocus()
    }

    /**
     * Returns silently when no host Activity can be found. The positive button records planToBuy
     * before purchasing, so onViewDestroyed can later report that plan.
     */
    private fun confirmPurchase(store: String, plan: PLYPlan, onCancelled: (() -> Unit)?) {

        val activity = getActivity() ?: return

        AlertDialog.Builder(activity)
            .setTitle(context.plyString(R.string.ply_modal_change_plan_different_store_title))
            .setMessage(String.format(context.plyString(R.string.ply_modal_change_plan_different_store_content), store))
            .setPositiveButton(context.plyString(R.string.ply_modal_change_plan_different_store_continue_button)) { dialog, _ ->
                if (!activity.isFinishing) {
                    PLYViewController.planToBuy = plan
                    PLYManager.purchase(activity, plan)
                } else {
                    PLYLogger.e("No activity found as host of Fenteno paywall view")
                }
                dialog.dismiss()
            }
            .setNegativeButton(context.plyString(R.string.ply_modal_change_plan_different_store_cancel_button)) { dialog, _ ->
                onCancelled?.let { it() }
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * Alerts arrive only while the view is attached and visible. When a Fenteno.uiListener is set,
     * the host shows the alert itself, after the model's progress is hidden.
     */
    private fun displayAlert(alert: PLYAlertMessage, block: (() -> Unit)?) {
        if (isAttachedToWindow && visibility == View.VISIBLE) {
            if (Fenteno.uiListener != null) {
                model.hideProgress()
                Fenteno.uiListener?.onAlert(alert)
            } else {
                displayMessage(
                    context.plyString(alert.titleKey),
                    alert.contentMessage ?: context.plyString(alert.contentKey),
                    context.plyString(alert.buttonKey),
                ) {
                    // The block runs only if the view is still attached and visible when the
                    // button is tapped.
                    if (isAttachedToWindow && visibility == View.VISIBLE) {
                        block?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Does nothing without an attached view and an Activity. The dialog cannot be cancelled, so it
     * closes only through its single button, which defaults to the system OK label.
     */
    private fun displayMessage(title: String?, message: String?, button: String?, block: (() -> Unit)?) {
        val activity = getActivity()
        if (isAttachedToWindow && activity != null) {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button ?: context.plyString(android.R.string.ok)) { dialog, _ ->
                    block?.invoke()
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
                .show()
        }
    }

    /**
     * The Activity recorded from the lifecycle owner wins over resolving one from the context.
     */
    fun getActivity(): Activity? = lifecycleActivity ?: context.getActivity()

    /**
     * Hands the current presentation's display mode and colours to a new PLYActivity. The current
     * controller is hidden and the store state reset before the launch.
     */
    private fun openPresentation(presentationId: String?) {
        if (!isAttachedToWindow || presentationId == null) return

        // On TV this view gives up focus so the new screen receives it. restoreState gives the
        // focus back.
        if (context.isTV()) {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        val controller = PLYViewController.current
        controller?.onHidden()

        PLYStoreManager.updateState(State.Empty)

        val displayMode = PLYPresentationDisplayMode.valueOf(
            arguments?.getString("displayMode")
                ?: PLYPresentationDisplayMode.DEFAULT.name
        )

        val intent = PLYActivity.newIntent(
            context,
            PLYActivity.Properties(
                presentationId = presentationId,
                displayMode = displayMode,
                backgroundColor = PLYViewController.current?.presentation?.backgroundColor,
                closeButtonColor = PLYViewController.current?.presentation?.closeButtonColor,
            ),
        )

        // No errorInfo is passed, so a failure is logged as "Unable to open null".
        launchIntent(intent)
    }

    /**
     * Same flow as openPresentation, except that the new screen is told a placement id instead of
     * a presentation id.
     */
    private fun openPlacement(placementId: String?) {
        if (!isAttachedToWindow || placementId == null) return

        if (context.isTV()) {
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        PLYViewController.run {
            current?.onHidden()
        }
        PLYStoreManager.updateState(State.Empty)

        val displayMode = PLYPresentationDisplayMode.valueOf(
            arguments?.getString("displayMode")
                ?: PLYPresentationDisplayMode.DEFAULT.name
        )

        val intent = PLYActivity.newIntent(
            context,
            PLYActivity.Properties(
                placementId = placementId,
                displayMode = displayMode,
                backgroundColor = PLYViewController.current?.presentation?.backgroundColor,
                closeButtonColor = PLYViewController.current?.presentation?.closeButtonColor,
            ),
        )

        launchIntent(intent)
    }

    /**
     * Reverses the TV focus blocking done by openPresentation and openPlacement, and marks the
     * current controller as displayed again.
     */
    private fun restoreState() {
        if (!isAttachedToWindow) return

        if (context.isTV()) {

            isFocusable = true
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            requestFocus()
        }

        PLYViewController.current?.onDisplayed()
    }

    /**
     * Without a close callback the view removes itself from its parent. The detach that follows
     * runs onViewDestroyed.
     */
    private fun close() {
        val closeListener = callbackPaywallClose

        if (closeListener != null) {
            closeListener()
        } else {
            (parent as? ViewGroup)?.removeView(this)
        }
    }

    /**
     * Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. Any exception
     * is logged together with errorInfo instead of being thrown.
     */
    private fun launchIntent(intent: Intent, errorInfo: String? = null) {
        try {
            val activity = getActivity()
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            PLYLogger.e("Unable to open $errorInfo", e)
        }
    }

    /**
     * True when PLYViewController has no listeners, and also true when reading the listeners
     * throws.
     */
    private val isRootView: Boolean
        get() = try {
            PLYViewController.listeners.isEmpty()
        } catch (e: Exception) {
            true
        }

    /**
     * Order matters: observing stops, the model is destroyed and the job cancelled before
     * onViewDestroyed runs. onPause can also call this method directly.
     */
    override fun onDetachedFromWindow() {
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(this)
        model.destroy()
        job.cancel()
        lifecycleActivity = null
        onViewDestroyed()
        super.onDetachedFromWindow()
    }

    /**
     * The coroutines launched here use fresh scopes rather than the job, which is already
     * cancelled, so they still run.
     */
    private fun onViewDestroyed() {

        if (closed) return

        closed = true

        CoroutineScope(Dispatchers.Default).launch {
            PLYStoreManager.updateState(State.Empty)
        }

        // When no result was set, the user left without buying: the result becomes CANCELLED with
        // a null plan. The handler gets the result and planToBuy, the session closes, and the
        // result is reset for the next paywall.
        if (isRootView) {
            with(PLYViewController) {
                if (purchaseResult == null) {
                    purchaseResult = PLYProductViewResult.CANCELLED
                    planToBuy = null
                }
                (callbackResultHandler ?: defaultCallbackResultHandler)?.let { resultHandler ->
                    purchaseResult?.let { result ->
                        resultHandler(result, planToBuy)
                    }
                }
                PLYPresentationManager.sessionClosed()
                purchaseResult = null
            }
        }

        // Any remaining listener belongs to a presentation still open underneath. The last one
        // gets its session started again, TV focus set up, and its state restored.
        if (PLYViewController.listeners.isNotEmpty()) {

            PLYViewController.listeners.lastOrNull()?.presentation()?.let {
                PLYPresentationManager.sessionStarted(PLYPresentationManager.toPublicPresentation(it))
                if (context.getDeviceType() == "TV") {
                    PLYViewController.setupFocus()
                }

                CoroutineScope(Dispatchers.Default).launch {
                    PLYViewController.restoreState()
                }
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // Owners that are not Activities are ignored, and getActivity then falls back to the
        // context.
        if (owner is Activity) lifecycleActivity = owner
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // Mirrors the host's start and stop onto the current controller's displayed and hidden
        // state.
        PLYViewController.current?.onDisplayed()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        PLYViewController.current?.onHidden()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        val activity = getActivity()

        // Cleanup view when the host activity is finishing and no state was saved
        if ((activity != null && activity.isFinishing) && PLYTemplateView.savedState == null) {
            onDetachedFromWindow()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // Releases the Activity reference when the owner is destroyed.
        lifecycleActivity = null
    }

    fun isLoaded(): Boolean = isLoaded

    fun setLoaded(loaded: Boolean) {
        isLoaded = loaded
    }

    /**
     * Only sets the flag; nothing else in this class reads isReady.
     */
    fun setReady(ready: Boolean) {
        isReady = ready
    }

    /**
     * Returns the FrameLayout state as is; no SavedState instance is built here.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(): Parcelable? =
        super.onSaveInstanceState()
}
