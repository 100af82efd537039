/*
 * Shows a list of child components as a horizontally paged carousel. Pages snap into place, there
 * is an optional page indicator, and the carousel can loop and rotate on its own. `setup` builds a
 * `RecyclerView` with a snap helper and an `Adapter`, then fills the adapter's list in a posted
 * block once the container width is known. Each `Holder` binds one component into a fresh frame
 * and reports the created child back to the view. A scroll listener runs each time a swipe
 * settles; it re-centres looping carousels, moves the indicator, updates the selected child and
 * emits events. `startRotation` drives the same listener by scrolling on a timer.
 */
package io.fenteno.views.template.containers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.MATCH_CONSTRAINT
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper

import io.fenteno.common.getDeviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYEventManager
import io.fenteno.models.PLYEventPropertyCarousel
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYFrameLayout
import io.fenteno.views.template.views.PagerIndicator
import io.fenteno.views.template.views.FentenoView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CarouselView(override val context: Context, override val component: Carousel) : ContainerView<Carousel>(context, component) {
    /**
     * Holds one page: a `FrameLayout` whose content is rebuilt on every bind from the page's
     * component.
     */
    class Holder(private val frameLayout: FrameLayout, private val carousel: Carousel) : RecyclerView.ViewHolder(frameLayout) {
        fun bind(component: Component,
                 isLast: Boolean,
                 containerWidth: Int,
                 space: Int,
                 scope: CoroutineScope,
                 childCreated: (FentenoView<*>) -> Unit,
                 childClicked: (Component) -> Unit
            ) {
            val context = frameLayout.context
            // When no view can be built for the component, an empty `LabelView` is used, so the
            // page still has a view to size and attach.
            val componentView = frameLayout.getComponentView(component) ?: LabelView(context, Label()).apply { setup(frameLayout) }
            val view = componentView.componentView

            // A tile width of zero or less is taken as an inset from the container. For example,
            // with a container 1080 wide, a computed width of -100 gives 980 and 0 gives the full
            // 1080. Without a tile width, the component's own style width is used, falling back to
            // match parent.
            val width = if (carousel.tileWidth != null) {
                view.computeWidth(carousel.tileWidth).let {
                    if (it > 0) {
                        it
                    } else {
                        containerWidth + it
                    }
                }
            } else {
                view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            val height = view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT)
            frameLayout.layoutParams = RecyclerView.LayoutParams(width, height).apply {
                // Every page gets a leading gap. Only the last page also gets a trailing gap, so
                // the gap between neighbours is never doubled.
                marginStart = px(space)
                marginEnd = if (isLast) px(space) else 0
            }

            // A recycled holder may still contain the previous page's view, so it is cleared
            // before the new view is added.
            frameLayout.removeAllViews()
            frameLayout.addView(view)
            // The parent view dedups children, so re-binding the same view does not add it twice.
            childCreated(componentView)

            view.layoutParams = FrameLayout.LayoutParams(width, view.computeHeight(component.style().height, ViewGroup.LayoutParams.MATCH_PARENT))

            // Focus handling applies only on TV, only to pages with actions, and only when focus
            // is not explicitly turned off. The focused page grows by 5% and is raised, and the
            // effect is undone when it loses focus.
            if (context.getDeviceType() == "TV" && component.actions().isNotEmpty() && component.focusable != false) {
                view.isFocusable = true
                view.isFocusableInTouchMode = true

                (view.parent as? ViewGroup)?.clipToPadding = false

                view.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus && component.style().alpha != 0F) {
                        view.animate().scaleX(1.05f).scaleY(1.05f).start()
                        view.elevation = 8.px
                    } else {
                        view.animate().scaleX(1.0f).scaleY(1.0f).start()
                        view.elevation = 0f
                    }
                    // The actions run on every focus change, including when focus is lost.
                    scope.launch {
                        component.actions().forEach {
                            componentView.startAction(it)
                        }
                    }
                }
            }
            if (component.actions().isNotEmpty()) {
                view.setOnClickListener {
                    // A fully transparent page does not run its actions when clicked; it only goes
                    // back to its normal state.
                    if (component.style().alpha == 0F) {
                        componentView.updateState(ComponentState.normal)
                    } else {
                        scope.launch {
                            component.actions().forEach {
                                componentView.startAction(it)
                            }
                        }
                        // Tells the carousel to scroll to the clicked page.
                        childClicked(component)
                    }
                }
            }
        }
    }

    override val view: PLYFrameLayout
    /**
     * Marks the next settled scroll as caused by the rotation timer, so no swipe event is sent for
     * it. It is cleared after each settled scroll.
     */
    var isAutomaticRotation = false
    private lateinit var viewPager: RecyclerView
    private lateinit var adapter: Adapter
    /**
     * Adapter position of the last settled page. It starts at -1 so that the first settled scroll
     * is always handled.
     */
    private var lastPosition = -1
    /**
     * The component chosen as the current page, used to avoid re-scrolling to it and to find the
     * child to hide.
     */
    private var selectedChild: Component? = null
    private val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    private val snapHelper = PagerSnapHelper()
    private var rotationJob: Job? = null
    lateinit var pagerIndicator: PagerIndicator

    /**
     * The adapter position of the first page: 1 in an infinite carousel, whose list starts with a
     * copy of the last page.
     */
    private val firstPosition get() = if (component.infinite == true && component.components().size > 1) 1 else 0

    /**
     * Picks the child at the indicator's current index from the real component list, not the
     * adapter list. It passes that child's first presentation vendor ID and first plan vendor ID
     * to the controller. A missing child or action passes null.
     */
    suspend fun applySelectionOfChild(component: Carousel) {
        val child = component.components().getOrNull(pagerIndicator.currentItem)
        selectedChild = child

        PLYViewController.applySelectedForPresentation(child, child?.actions()?.find {it.presentationVendorId != null}?.presentationVendorId)
        PLYViewController.applySelectedForPlan(child, child?.actions()?.find {it.planVendorId != null}?.planVendorId)
    }

    init {
        view = PLYFrameLayout(context)
    }

    /**
     * With the "outside" position, the indicator sits 10 px below the pager and the pager's bottom
     * is tied to the indicator. Otherwise the pager fills to the parent's bottom and the indicator
     * is laid over it. In both cases the indicator is stretched across the width and kept 10 px
     * above the parent's bottom.
     */
    private fun displayPagerIndicator(constraintSet: ConstraintSet) {
        if (component.pageControlPosition == "outside") {
            constraintSet.connect(pagerIndicator.id, TOP, viewPager.id, BOTTOM, px(10))
            constraintSet.connect(viewPager.id, BOTTOM, pagerIndicator.id, TOP)
        } else {
            constraintSet.connect(viewPager.id, BOTTOM, PARENT_ID, BOTTOM)
        }
        constraintSet.connect(pagerIndicator.id, START, PARENT_ID, START)
        constraintSet.connect(pagerIndicator.id, END, PARENT_ID, END)
        constraintSet.connect(pagerIndicator.id, BOTTOM, PARENT_ID, BOTTOM, px(10))

        constraintSet.constrainWidth(pagerIndicator.id, ViewGroup.LayoutParams.MATCH_PARENT)
        constraintSet.constrainHeight(pagerIndicator.id, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Added here, before the caller applies the constraint set, so that the set also covers
        // the indicator.
        view.addView(pagerIndicator)
    }

    /**
     * Pins the pager to the top, start and end of the container. The indicator is always created,
     * since the scroll listener and the selection read it, but it is only laid out when a page
     * control is configured. Runs inside the posted block in `setup`, so `pagerIndicator` is not
     * yet initialised before that block runs.
     */
    private fun drawViewPager(viewPager: RecyclerView, component: Carousel) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(view)

        constraintSet.connect(viewPager.id, START, PARENT_ID, START)
        constraintSet.connect(viewPager.id, END, PARENT_ID, END)
        constraintSet.connect(viewPager.id, TOP, PARENT_ID, TOP)
        constraintSet.constrainWidth(viewPager.id, MATCH_CONSTRAINT)
        constraintSet.constrainHeight(viewPager.id, ViewGroup.LayoutParams.MATCH_PARENT)

        pagerIndicator = PagerIndicator(context)
        pagerIndicator.id = View.generateViewId()

        pagerIndicator.recyclerView = viewPager
        // The page count is the number of real components, not the adapter list size, which
        // includes the two copies used for looping.
        pagerIndicator.pageCount = component.components().size
        pagerIndicator.snapHelper = snapHelper

        if (component.pageControl != null) {
            pagerIndicator.selectedColor = parseColor(component.pageControl.style().selectedColor, Color.WHITE)
            pagerIndicator.unselectedColor = parseColor(component.pageControl.style().unSelectedColor, Color.LTGRAY)

            displayPagerIndicator(constraintSet)
        } else {
            constraintSet.connect(viewPager.id, BOTTOM, PARENT_ID, BOTTOM)
        }

        constraintSet.applyTo(view)
    }

    /**
     * Only the first child ever created starts the initial selection, after a 200 ms delay.
     */
    private fun onChildCreated(fentenoView: FentenoView<*>, component: Carousel) {
        if (!children.contains(fentenoView)) {
            children.add(fentenoView)

            if (children.count() == 1) {
                launch {
                    delay(200)
                    applySelectionOfChild(component)
                }
            }
        }
    }

    private fun selectComponent(childComponent: Component) {
        // `indexOf` matches the first equal component, and the adapter position is shifted by one
        // in a looping carousel.
        val index = component.components().indexOf(childComponent)
        if (index >= 0) {
            viewPager.scrollToPosition(index + firstPosition)
        }
    }

    override fun draw() {
        super.draw()
        // Passes the min and max sizes from the base class on to the frame.
        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The job is also cleared here, unlike in `onHidden`.
        rotationJob?.cancel()
        rotationJob = null
    }

    override fun onHidden() {
        super.onHidden()

        rotationJob?.cancel()
    }

    /**
     * Not used on TV. Does nothing if the current page already holds the plan. Otherwise, for each
     * page with an action for this plan, in list order, it asks the pager to scroll smoothly to
     * that page's adapter position.
     */
    fun selectedPlan(planId: String) {

        if (context.getDeviceType() == "TV") return

        if (selectedChild?.actions()?.any { it.planVendorId == planId } == true) return

        component.components().forEachIndexed { index, component ->
            if (component.actions().any { it.planVendorId == planId }) {
                viewPager.smoothScrollToPosition(index + firstPosition)
            }
        }
    }

    /**
     * Same as `selectedPlan`, but matches actions by presentation vendor ID.
     */
    fun selectedPresentation(presentationId: String) {

        if (context.getDeviceType() == "TV") return

        if (selectedChild?.actions()?.any { it.presentationVendorId == presentationId } == true) return

        component.components().forEachIndexed { index, component ->
            if (component.actions().any { it.presentationVendorId == presentationId }) {
                viewPager.smoothScrollToPosition(index + firstPosition)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        viewPager = RecyclerView(context)
        viewPager.layoutManager = layoutManager
        viewPager.id = View.generateViewId()

        // The second lambda receives clicked pages and scrolls to them.
        adapter = Adapter(component, this, childCreated = {
            onChildCreated(it, component)
        }) {
            selectComponent(it)
        }

        snapHelper.attachToRecyclerView(viewPager)
        viewPager.adapter = adapter

        // The cache is as large as the number of pages, so pages that scroll off screen can be
        // kept bound.
        viewPager.setItemViewCacheSize(component.components().size)
        view.addView(viewPager)

        view.layoutParams = ViewGroup.LayoutParams(view.computeWidth(component.style().width, ViewGroup.LayoutParams.MATCH_PARENT), view.computeHeight(component.style().height, ViewGroup.LayoutParams.WRAP_CONTENT))

        val infinite = component.infinite ?: false
        // Runs after layout so that `view.width` is known. The adapter's width and gap must be set
        // before `notifyDataSetChanged` binds any page.
        view.post {
            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            component.spaceBetweenTiles?.let {
                viewPager.clipChildren = false
                viewPager.clipToPadding = false
                adapter.space = it
            }

            adapter.containerWidth = view.width
            adapter.list.clear()
            adapter.list.addAll(component.components())

            // Surround the pages with the last and first ones so the carousel can loop
            if (infinite && component.components().size > 1) {
                adapter.list.add(0, component.components().last())
                adapter.list.add(component.components().first())
                viewPager.scrollToPosition(1)
            }

            adapter.notifyDataSetChanged()
            drawViewPager(viewPager, component)
        }

        // Reports the first page before any scrolling happens.
        updateEvents(0)

        viewPager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        val view = snapHelper.findSnapView(layoutManager) ?: return
                        val currentPosition = layoutManager.getPosition(view)
                        // Ignores idle events that end on the page already handled, such as when a
                        // scroll is started and stopped on the same page.
                        if (currentPosition == lastPosition) return

                        // The 1-based index of the child selected before this scroll, found in
                        // `children`. It is 0 if no child matches.
                        val selectedSide = children.indexOfFirst { it.component == selectedChild } + 1

                        // In a looping carousel, landing on a copy jumps without animation to the
                        // real page. With C A B C A, position 0 jumps to 3 with the indicator set
                        // to 2, and position 4 jumps to 1 with the indicator set to 0. Any other
                        // position p sets the indicator to p - 1. When the carousel does not loop,
                        // the indicator is not changed here.
                        if (infinite) {
                            when (currentPosition) {
                                0 -> {
                                    viewPager.scrollToPosition(adapter.list.lastIndex - 1)
                                    pagerIndicator.currentItem = component.components().lastIndex
                                }
                                adapter.list.lastIndex -> {
                                    viewPager.scrollToPosition(1)
                                    pagerIndicator.currentItem = 0
                                }
                                else -> {
                                    pagerIndicator.currentItem = currentPosition - 1
                                }
                            }
                        }

                        // Indexes `children` by the indicator position, so this relies on children
                        // having been created in page order.
                        children.find { it.component == selectedChild }?.onHidden()
                        children.getOrNull(pagerIndicator.currentItem)?.onDisplayed()

                        launch {
                            applySelectionOfChild(component)
                        }

                        // Events use the page index after re-centring, not the raw adapter
                        // position.
                        updateEvents(pagerIndicator.currentItem)

                        if (!isAutomaticRotation) {
                            PLYEventManager.newEvent(
                                PLYEvent.CarouselSlideSwiped(selectedSide)
                            )
                        }

                        isAutomaticRotation = false
                        lastPosition = currentPosition
                    }
                }
            }
        })

        // When the user lifts a finger, the autoplay timer restarts, so the next automatic move
        // comes a full interval later. Returning false leaves the touch to the pager.
        viewPager.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && component.autoplay == true) {
                rotationJob?.cancel()
                rotationJob = startRotation()
            }
            false
        }

        if (component.autoplay == true) {
            rotationJob = startRotation()
        }
    }

    /**
     * Runs on a background dispatcher and switches to the main thread for every view change. Each
     * cycle waits the interval (5000 ms by default) and moves to the next adapter position. From
     * the last position it wraps to 0. A carousel that does not loop stops instead of wrapping.
     * The loop also ends if no page is snapped.
     */
    private fun startRotation(): Job {
        return launch(Dispatchers.Default) {
            val interval = component.interval ?: 5000L
            val infinite = component.infinite == true

            while (isActive) {
                delay(interval)
                // The snap view and position are read on the background dispatcher, outside the
                // main-thread block.
                val currentView = snapHelper.findSnapView(layoutManager) ?: break
                val currentPosition = layoutManager.getPosition(currentView)
                val nextPosition = if (currentPosition < layoutManager.itemCount - 1) currentPosition + 1 else 0

                if (!isActive || (!infinite && nextPosition == 0)) {
                    cancel()
                    break
                }

                withContext(Dispatchers.Main) {
                    isAutomaticRotation = true
                    // Wrapping to position 0 jumps without animation and resets the indicator.
                    // Other steps scroll smoothly, and the scroll listener then handles them when
                    // they settle.
                    if (nextPosition == 0) {
                        viewPager.scrollToPosition(nextPosition)
                        pagerIndicator.currentItem = 0
                    } else {
                        viewPager.smoothScrollToPosition(nextPosition)
                    }
                }
            }
        }
    }

    /**
     * Replaces the shared carousel event list with a single entry for this carousel. The index is
     * made 1-based, so page index 0 is reported as side 1, and the total counts only real pages.
     */
    private fun updateEvents(selectedSide: Int) {
        PLYEvent.carousels.clear()
        PLYEvent.carousels.add(
            PLYEventPropertyCarousel(
                selectedSide = selectedSide + 1,
                total = component.components().size,
                autoplay = component.autoplay == true,
                version = 1
            )
        )
    }

    /**
     * Holds the pages to show, which may include the two looping copies. It forwards each bind to
     * `Holder` with the view's scope and callbacks.
     */
    class Adapter(private val carousel: Carousel,
                  private val scope: CoroutineScope,
                  val list: MutableList<Component> = mutableListOf(),
                  private val childCreated: (FentenoView<*>) -> Unit,
                  private val childClicked: (Component) -> Unit,
        ) : RecyclerView.Adapter<Holder>() {

        /**
         * Both width and gap stay 0 until the posted block in `setup` sets them. A page with a
         * non-positive tile width bound before then gets a width of 0 or less.
         */
        var containerWidth = 0
        var space: Int = 0

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(list[position], isLast = position == list.lastIndex, containerWidth, space, scope, childCreated, childClicked)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // A new frame is made for each holder, and the view type is ignored because every page
            // uses the same holder.
            val layout = FrameLayout(parent.context)
            return Holder(layout, carousel)
        }
    }
}
