/*
 * Turns a template component into an Android view by applying its style (minimum size, horizontal
 * padding, alpha, solid, gradient or rippled background, border) and wiring touch, click and TV
 * focus to the component's actions. setup must run first: it stores the parent, gives the view an
 * id, installs handlers and sets the normal state, and draw and updateState do nothing until it
 * has run. Every state change goes through updateState, which records the previous state, writes
 * component.state and redraws. Taps launch coroutines on the main dispatcher that run each action
 * in turn, mostly by handing work to PLYViewController or sending events through PLYEventManager.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible

import io.fenteno.common.getDeviceType
import io.fenteno.common.isTV
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.managers.PLYEventManager
import io.fenteno.views.getProperDimensions
import io.fenteno.views.onClick
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.models.Action
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label

import java.util.TreeSet

import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Implements CoroutineScope so click handlers can launch the suspend startAction; T fixes which
 * component model a subclass renders.
 */
internal abstract class FentenoView<T : Component>(
    open val context: Context,
    open val component: T
) :
    CoroutineScope {
    /**
     * A SupervisorJob means a failure in one action coroutine does not cancel coroutines launched
     * by other taps.
     */
    private val job: Job = SupervisorJob()
    /**
     * Actions run on the main dispatcher, so they can update views and component state directly.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    /**
     * Assigned in setup; draw reads its measured size and padding, and the isSetup guard keeps
     * draw from touching it earlier.
     */
    lateinit var parent: ViewGroup
    abstract val componentView: View
    var isSetup: Boolean = false

    /**
     * Computed in draw from the style against the parent's inner height; this class applies only
     * the minimum values, in applyForView.
     */
    var componentMaxWidth: Int = 0
    var componentMinWidth: Int = 0
    var componentMaxHeight: Int = 0
    var componentMinHeight: Int = 0

    /**
     * The state held before the last updateState, used to undo a tap highlight or a tap on a
     * hidden view.
     */
    internal var previousState: ComponentState? = null

    /**
     * isSetup is set before handleAction so that updateState calls made while wiring actions are
     * not ignored.
     */
    open fun setup(parent: ViewGroup) {
        this.parent = parent
        componentView.tag = component.type

        isSetup = true

        // Focus starts off here; on TV, draw turns it back on according to isFocusable.
        componentView.isFocusableInTouchMode = false
        componentView.isFocusable = false

        // An id set elsewhere is kept; a new one is generated only when the view has none.
        if (componentView.id == View.NO_ID) {
            componentView.id = View.generateViewId()
        }

        handleAction()

        updateState(ComponentState.normal)
    }

    open fun applyDimensionsConstraints() {
    }

    open fun onDisplayed() {

    }

    open fun onHidden() {}

    open fun onDestroy() {}

    /**
     * The reference height for the style limits is the parent's inner height; for example,
     * measured 1000 with padding 20 top and 30 bottom gives 950.
     */
    open fun draw() {
        if (!isSetup) return

        val height = parent.measuredHeight - parent.paddingTop - parent.paddingBottom

        componentMaxWidth = getProperDimensions(componentView, component.style().maxWidth, height)
        componentMinWidth = getProperDimensions(componentView, component.style().minWidth, height)
        componentMaxHeight = getProperDimensions(componentView, component.style().maxHeight, height)
        componentMinHeight = getProperDimensions(componentView, component.style().minHeight, height)

        applyForView(componentView)

        // On TV, a label with highlights keeps the non-focusable setting from setup, while every
        // other component follows isFocusable.
        if (context.isTV()) {
            if (component is Label) {
                val label = component as Label
                if (label.highlights.isNullOrEmpty()) {
                    componentView.isFocusable = isFocusable()
                    componentView.isFocusableInTouchMode = isFocusable()
                }
            } else {
                componentView.isFocusable = isFocusable()
                componentView.isFocusableInTouchMode = isFocusable()
            }
        }

        // On TV, a selected component with an open_presentation or select_plan action takes focus,
        // so the current choice starts focused.
        if (context.getDeviceType() == "TV" && component.state == ComponentState.selected && (component.hasAction(ActionType.open_presentation, ActionType.select_plan))) {
            componentView.requestFocus()
        }
    }

    private fun applyForView(view: View) {
        // Minimums are applied only when positive; zero leaves the view's own minimum untouched.
        if (componentMinHeight > 0) {
            view.minimumHeight = componentMinHeight
        }
        if (componentMinWidth > 0) {
            view.minimumWidth = componentMinWidth
        }

        // Padding applies to start and end only, converted with px and rounded; top and bottom are
        // set to 0.
        if ((component.style().padding ?: 0f) > 0f) {
            view.setPaddingRelative(component.style().padding!!.px.roundToInt(), 0, component.style().padding!!.px.roundToInt(), 0)
        }

        // A missing alpha means fully opaque; alpha 0 also hides the view through isVisible, which
        // sets GONE.
        view.alpha = component.style().alpha ?: 1f
        view.isVisible = view.alpha != 0f

        displayBackground(view)
    }

    /**
     * Each property comes from the style, falling back to the default style, and one of three
     * backgrounds is chosen: gradient, plain colour, or a rounded or bordered shape with a ripple.
     */
    private fun displayBackground(view: View) {
        val cornerRadius = component.style().cornerRadius ?: component.defaultStyle().cornerRadius
        val height = component.style().height ?: component.defaultStyle().height
        val backgroundColor = component.style().backgroundColor ?: component.defaultStyle().backgroundColor
        val borderWidth = component.style().borderWidth ?: component.defaultStyle().borderWidth
        val backgroundGradient = component.style().backgroundGradient ?: component.defaultStyle().backgroundGradient


        // The gradient is used only when the style itself sets no background colour; a colour
        // coming only from the default style does not block it.
        if (backgroundGradient?.colors != null && (component.style().backgroundColor == null || backgroundColor == null)) {
            val drawable = GradientDrawable()
            drawable.colors = backgroundGradient.colors.map { it.parseColor() }.toIntArray()
            drawable.orientation = getGradientOrientation(backgroundGradient.angle)
            val stroke = borderWidth?.px?.roundToInt() ?: 0
            val strokeColor = getBorderColor()
            drawable.setStroke(stroke, strokeColor.parseColor(backgroundGradient.colors.map { it.parseColor() }.firstOrNull() ?: backgroundColor.parseColor()))
            if (cornerRadius != null && cornerRadius > 0f) {
                drawable.cornerRadius = cornerRadius.px
            }

            view.background = drawable
            // Clipping to the outline keeps content inside the drawable's rounded corners.
            view.clipToOutline = true
        } else if (cornerRadius == null && getBorderColor() == null) {
            backgroundColor?.let { view.setBackgroundColor(it.parseColor()) }
        }  else {
            // The shape carries the fill, corners and border; the ripple uses the background
            // colour and is bounded by a same-shaped mask.
            val drawable = GradientDrawable()
            if (cornerRadius != null) {
                if (cornerRadius > 0f)
                    drawable.cornerRadius = cornerRadius.px
            }
            drawable.color = ColorStateList.valueOf(backgroundColor.parseColor())
            drawable.setStroke(borderWidth?.px?.roundToInt() ?: 0, getBorderColor().parseColor(backgroundColor.parseColor()))

            val mask = GradientDrawable()
            if (cornerRadius != null) {
                if (cornerRadius > 0f)
                    mask.cornerRadius = cornerRadius.px
            }
            // The mask is made fully opaque so the ripple covers the whole shape, e.g. 0x80FF0000
            // becomes 0xFFFF0000.
            val maskColor = ColorUtils.setAlphaComponent(backgroundColor.parseColor(), 255)
            mask.color = ColorStateList.valueOf(maskColor)

            view.background = RippleDrawable(ColorStateList.valueOf(backgroundColor.parseColor()), drawable, mask)
            view.clipToOutline = true
        }
    }

    /**
     * When the style sets a border colour, that colour wins over the first border-gradient colour;
     * otherwise the gradient's first colour wins. For example, style colour null, default
     * "#000000" and gradient [red, blue] give red.
     */
    private fun getBorderColor(): String? {
        val borderColor = component.style().borderColor ?: component.defaultStyle().borderColor
        val borderGradient = component.style().borderGradient ?: component.defaultStyle().borderGradient
        val colors = if (component.style().borderColor != null) Pair(borderColor, borderGradient?.colors?.firstOrNull()) else Pair(borderGradient?.colors?.firstOrNull(), borderColor)
        return colors.first ?: colors.second
    }

    private fun getGradientOrientation(angle: Float?): GradientDrawable.Orientation {
        if (angle == null)
            return GradientDrawable.Orientation.TOP_BOTTOM
        val supportedAngles = listOf(-90f, 90f, 0f, 180f)

        // Mapping of supported angles to gradient orientations
        val angleConversion = mapOf(-90f to GradientDrawable.Orientation.RIGHT_LEFT,
            90f to GradientDrawable.Orientation.LEFT_RIGHT,
            0f to GradientDrawable.Orientation.TOP_BOTTOM,
            180f to GradientDrawable.Orientation.BOTTOM_TOP)

        // Nearest supported angles above and below the requested one
        val above = TreeSet(supportedAngles).ceiling(angle) ?: 180f
        // An angle outside -90..180 has no ceiling or floor on one side. The fallback then makes
        // above and below equal, so 200 gives BOTTOM_TOP and -120 gives RIGHT_LEFT.
        val below = TreeSet(supportedAngles).floor(angle) ?: -90f

        // Picks whichever supported angle is nearer, with ties going to the lower one: 60 is 30
        // from 90 and 60 from 0, giving LEFT_RIGHT, while 45 is a tie and gives TOP_BOTTOM.
        return (if (above - angle < angle - below) {
            angleConversion[above]
        } else {
            angleConversion[below]
        }) ?: GradientDrawable.Orientation.TOP_BOTTOM
    }

    /**
     * A component without actions gets no click or touch handlers, no initial selection and no TV
     * focus handling.
     */
    private fun handleAction() {
        if (component.actions().isEmpty()) return


        // A hidden component only rolls back to its previous state; a highlighted one is restored
        // before its actions run.
        componentView.onClick(withDelay = 1000L) {
            if (component.style().alpha == 0f) {
                this.updateState(previousState ?: ComponentState.normal)
                return@onClick
            }
            if (component.state == ComponentState.highlighted) {
                this.updateState(previousState ?: ComponentState.normal)
            }
            // Actions run one after another in list order inside a single coroutine on the main
            // dispatcher.
            launch {
                component.actions().forEach {
                    this@FentenoView.startAction(it)
                }
            }
        }

        // The listener consumes every event, so a click happens only through performClick on
        // ACTION_UP; hidden or loading components swallow touches and never click.
        componentView.setOnTouchListener { v, event ->
            if (component.style().alpha == 0f) {
                return@setOnTouchListener true
            }
            if (component.state == ComponentState.loading) {
                return@setOnTouchListener true
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Pressing highlights the view unless it is already selected or highlighted,
                    // so a selected item keeps its look while pressed.
                    if (component.state != ComponentState.selected && component.state != ComponentState.highlighted)
                        this.updateState(ComponentState.highlighted)
                }
                MotionEvent.ACTION_UP -> {
                    v.performClick()
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (component.state == ComponentState.highlighted)
                        this.updateState(ComponentState.normal)
                }

            }
            true
        }

        // Initial selection matches the controller's selected plan first; the selected
        // presentation is checked only when no plan is selected or no action matches it.
        val selectedPlan = PLYViewController.current?.selectedPlanId
        val selectedPresentation = PLYViewController.current?.selectedPresentationId

        if (selectedPlan != null && component.actions().any { it.planVendorId == selectedPlan }) {
            this.updateState(ComponentState.selected)
        } else if (selectedPresentation != null) {
            if (component.actions().any { it.presentationVendorId == selectedPresentation }) {
                this.updateState(ComponentState.selected)
            }
        }

        if (context.getDeviceType() == "TV") {
            handleFocusForTv(component)
        }
    }

    /**
     * Skipped when the component is explicitly not focusable; the parent stops clipping to padding
     * so the 5% scale-up and raised elevation stay visible. Focus moves normal to focused and
     * back, leaving other states such as selected alone.
     */
    protected fun handleFocusForTv(component: T) {
        if (component.focusable == false) return
        (componentView.parent as ViewGroup?)?.clipToPadding = false
        componentView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && component.style().alpha != 0f) {
                if (component.state == ComponentState.normal)
                    this.updateState(ComponentState.focused)
                componentView.animate().scaleX(1.05f).scaleY(1.05f).start()
                componentView.elevation = 8.px
            } else {
                if (component.state == ComponentState.focused)
                    this.updateState(ComponentState.normal)
                componentView.animate().scaleX(1f).scaleY(1f).start()
                componentView.elevation = 0f
            }
        }
    }

    internal fun sendEvent(event: PLYEvent) {
        PLYEventManager.newEvent(event)
    }

    /**
     * PlanSelected and PresentationSelected are sent only when the id changes, but the
     * controller's apply call runs on every tap, even with a null id. A navigate action without a
     * url does nothing.
     */
    internal suspend fun  startAction(action: Action) {
        when (action.type) {
            ActionType.select_plan -> {
                if (action.planVendorId != null && action.planVendorId != PLYViewController.current?.selectedPlanId)
                    sendEvent(PLYEvent.PlanSelected(action.planVendorId, PLYViewController.current?.selectedPlanId))
                PLYViewController.applySelectedForPlan(component, action.planVendorId)
            }
            ActionType.select_presentation -> {
                if (action.presentationVendorId != null && action.presentationVendorId != PLYViewController.current?.selectedPresentationId)
                    sendEvent(PLYEvent.PresentationSelected(action.presentationVendorId, PLYViewController.current?.selectedPresentationId))
                PLYViewController.applySelectedForPresentation(component, action.presentationVendorId)
            }
            ActionType.purchase -> {
                purchase(action)
            }
            ActionType.close -> {
                PLYViewController.processAction(PLYPresentationAction.CLOSE, PLYPresentationActionParameters())
            }
            ActionType.login -> {
                sendEvent(PLYEvent.LoginTapped())
                PLYViewController.processAction(PLYPresentationAction.LOGIN, PLYPresentationActionParameters())
            }
            ActionType.restore -> restore()
            ActionType.navigate -> {
                if (action.url != null) {
                    sendEvent(PLYEvent.LinkOpened(action.url))
                    PLYViewController.processAction(PLYPresentationAction.NAVIGATE, PLYPresentationActionParameters(Uri.parse(action.url), action.title))
                }
            }
            ActionType.promo_code -> {
                sendEvent(PLYEvent.PromocodeTapped())
                PLYViewController.processAction(PLYPresentationAction.PROMO_CODE, PLYPresentationActionParameters())
            }
            ActionType.open_presentation -> {
                PLYViewController.processAction(PLYPresentationAction.OPEN_PRESENTATION, PLYPresentationActionParameters(presentation = action.presentationVendorId))
            }
            ActionType.open_placement -> {
                PLYViewController.processAction(PLYPresentationAction.OPEN_PLACEMENT, PLYPresentationActionParameters(placement = action.placementVendorId))
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * An unknown plan is logged and leaves the state as it was; otherwise the view is recorded
     * with the selected state and shows loading while the controller runs the purchase.
     */
    private fun purchase(action: Action) {
        val planForPurchase = PLYViewController.getPlanToPurchase(action.planVendorId)

        if (planForPurchase == null) {
            PLYLogger.w("Plan was not found for purchase with ${action.planVendorId}")
            return
        }

        PLYViewController.viewWithAction = Pair(this, ComponentState.selected)

        this.updateState(ComponentState.loading)

        PLYViewController.processAction(PLYPresentationAction.PURCHASE, PLYPresentationActionParameters(plan = planForPurchase))
    }

    /**
     * Unlike purchase, restore records the view with its current state instead of selected before
     * switching to loading.
     */
    private fun restore() {
        sendEvent(PLYEvent.RestoreTapped())
        PLYViewController.viewWithAction = Pair(this, component.state)

        this.updateState(ComponentState.loading)

        PLYViewController.processAction(PLYPresentationAction.RESTORE, PLYPresentationActionParameters())
    }

    /**
     * Ignored before setup, for states the component does not define, and for select_presentation
     * updates on a component whose main action is select_plan, purchase or restore.
     */
    open fun updateState(state: ComponentState, actionType: ActionType? = null) {
        if (!isSetup) return
        if (!component.hasState(state)) return
        if (actionType == ActionType.select_presentation &&
            component.hasMainAction(ActionType.select_plan, ActionType.purchase, ActionType.restore)) {
            return
        }

        previousState = component.state

        component.state = state
        draw()
    }

    /**
     * Focusable only when visible, with at least one action, and not explicitly marked
     * unfocusable; a null focusable counts as focusable.
     */
    private fun isFocusable(): Boolean {
        return component.style().alpha != 0f && component.actions().isNotEmpty() && component.focusable != false
    }
}
