/*
 * Tracks the container views built for one presentation and drives their selection state for plans
 * and presentations. At creation the component tree is walked to count the containers expected,
 * and addContainer compares the registered views against 95% of that count to tell
 * PLYViewController the containers are loaded. Most operations act only on containers whose
 * isSetup is true, and on those containers' children. The selection methods store the chosen id,
 * clear the earlier selection and mark matching components as selected on the main dispatcher;
 * restoreState replays the stored ids through PLYViewController.
 */
package io.fenteno.views.template

import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.ContainerView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.ParentComponent
import io.fenteno.views.template.models.Scroll
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

internal data class PresentationProperties(
    val presentation: PLYInternalPresentation,
    val containers: MutableList<ContainerView<*>> = mutableListOf(),
    var selectedPlanId: String? = null,
    var selectedPresentationId: String? = null,
) {
    /**
     * Expected container count, filled by the init walk and read only by addContainer.
     */
    private var numberOfContainers = 0

    init {
        countNumberOfContainers(presentation.root)
    }

    private fun containersSetup(): List<ContainerView<*>> {
        return containers.filter { it.isSetup }
    }

    /**
     * Each ParentComponent and each Scroll counts one; carousels are counted but not descended
     * into, and leaf components count nothing. For example, a parent holding a scroll whose child
     * is a parent with two leaves gives 3.
     */
    private fun countNumberOfContainers(root: Component) {
        if (root is ParentComponent) {
            numberOfContainers += 1
            if (root is Carousel) return
            root.components().forEach {
                countNumberOfContainers(it)
            }

        } else if (root is Scroll) {
            numberOfContainers += 1
            // A scroll without a child still counts, then the walk stops there.
            countNumberOfContainers(root.child ?: return)
        }
    }

    /**
     * A component matches when its first action names this plan, or is a purchase with no plan id,
     * so plan-agnostic purchase buttons are reset along with every plan.
     */
    fun removeSelectedForPlan(planVendorId: String) {
        val children = containersSetup().flatMap { it.children }
            .filter {
                // Only the first action is checked; later actions never affect matching.
                val action = it.component.actions().firstOrNull()
                action?.planVendorId == planVendorId || (action?.type == ActionType.purchase && action.planVendorId == null)
            }

        val containers = containersSetup()
            .filter {
                val action = it.component.actions().firstOrNull()
                action?.planVendorId == planVendorId || (action?.type == ActionType.purchase && action.planVendorId == null)
            }

        children.forEach { it.updateState(ComponentState.normal) }
        containers.forEach { it.updateState(ComponentState.normal) }
    }

    /**
     * Same matching as removeSelectedForPlan, but keyed on the presentation id and on
     * open_presentation actions without an id.
     */
    fun removeSelectedForPresentation(presentationVendorId: String) {
        val children = containersSetup().flatMap { it.children }
            .filter {
                val action = it.component.actions().firstOrNull()
                action?.presentationVendorId == presentationVendorId || (action?.type == ActionType.open_presentation && action.presentationVendorId == null)
            }

        val containers = containersSetup()
            .filter {
                val action = it.component.actions().firstOrNull()
                action?.presentationVendorId == presentationVendorId || (action?.type == ActionType.open_presentation && action.presentationVendorId == null)
            }

        children.forEach { it.updateState(ComponentState.normal) }
        containers.forEach { it.updateState(ComponentState.normal) }
    }

    fun addContainer(containerView: ContainerView<*>) {
        // Registering the same view twice is ignored so the count is not inflated.
        if (!containers.contains(containerView)) {
            containers.add(containerView)

            // Containers count as loaded once 95% of the expected number is reached
            val expectedContainers = (numberOfContainers * 0.95).roundToInt()

            // Equality means the signal fires once, when the size first reaches the target: 10
            // expected gives 9.5, rounded to 10; 20 expected gives 19. Later additions pass the
            // target and do not fire again.
            if (containers.size == expectedContainers) {
                PLYViewController.onContainersLoaded()
            }
        }
    }

    suspend fun applyDimensionsConstraints() {
        withContext(Dispatchers.Main) {
            containersSetup().forEach {
                it.applyDimensionsConstraints()
            }
        }
    }

    /**
     * With reset true, containers bound to other plans go back to normal and the previous plan is
     * not cleared separately; with reset false, the previous plan is cleared through
     * removeSelectedForPlan. Unlike the presentation version, the same plan is applied again.
     */
    suspend fun applySelectedForPlan(component: Component?, planVendorId: String, reset: Boolean) {
        val previousSelected = selectedPlanId
        selectedPlanId = planVendorId

        PLYEvent.setSelectedPlan(planVendorId)

        // All lists are captured before switching to the main dispatcher, so containers set up
        // later are not included.
        val planContainers = if (reset) {
            containersSetup()
                .filter {
                    val action = it.component.actions().firstOrNull()
                    // Only containers, not their children, are reset here.
                    action?.planVendorId != null && action.planVendorId != planVendorId
                }
        } else {
            emptyList()
        }

        val carousels = containersSetup().filterIsInstance<CarouselView>()

        val children = containersSetup().flatMap { it.children }
            .filter {
                val action = it.component.actions().firstOrNull()
                action?.planVendorId == planVendorId || (action?.type == ActionType.purchase && action.planVendorId == null)
            }

        val containers = containersSetup()
            .filter {
                val action = it.component.actions().firstOrNull()
                action?.planVendorId == planVendorId || (action?.type == ActionType.purchase && action.planVendorId == null)
            }

        // The previous plan is cleared before the selection is applied, so clearing cannot undo a
        // selection of the same plan or of components shared by every plan.
        coroutineScope {
            withContext(Dispatchers.Main) {
                if (!reset && previousSelected != null) {
                    removeSelectedForPlan(previousSelected)
                }
            }

            withContext(Dispatchers.Main) {
                planContainers.forEach { it.updateState(ComponentState.normal) }
                children.forEach { it.updateState(ComponentState.selected, ActionType.select_plan) }
                containers.forEach { it.updateState(ComponentState.selected, ActionType.select_plan) }
                // Every set-up carousel is told the plan, whether or not it matched.
                carousels.forEach { it.selectedPlan(planVendorId) }
            }
        }
    }

    /**
     * Selecting the presentation that is already selected does nothing.
     */
    suspend fun applySelectedForPresentation(component: Component?, presentationVendorId: String, reset: Boolean) {
        if (presentationVendorId == selectedPresentationId) return

        val previousSelected = selectedPresentationId
        selectedPresentationId = presentationVendorId

        // Local functions rather than values, so each call rebuilds the list from the containers
        // set up at that moment.
        fun presentationContainers() = if (reset) {
            containersSetup()
                .filter {
                    val action = it.component.actions().firstOrNull()
                    action?.presentationVendorId != null && action.presentationVendorId != presentationVendorId
                }
        } else {
            emptyList()
        }

        fun carousels() = containersSetup().filterIsInstance<CarouselView>()

        fun children() = containersSetup().flatMap { it.children }
            .filter {
                val action = it.component.actions().firstOrNull()
                action?.presentationVendorId == presentationVendorId || (action?.type == ActionType.open_presentation && action.presentationVendorId == null)
            }

        fun containers() = containersSetup()
            .filter {
                val action = it.component.actions().firstOrNull()
                action?.presentationVendorId == presentationVendorId || (action?.type == ActionType.open_presentation && action.presentationVendorId == null)
            }

        // The lists are built again after this wait, so containers set up meanwhile are included.
        if (children().isEmpty() && containers().isEmpty()) {
            // Waits once; if still nothing matches afterwards, only carousels and the reset list
            // are updated.
            delay(500)
        }

        coroutineScope {
            withContext(Dispatchers.Main) {
                if (!reset && previousSelected != null) {
                    removeSelectedForPresentation(previousSelected)
                }
            }

            withContext(Dispatchers.Main) {
                presentationContainers().forEach { it.updateState(ComponentState.normal) }
                children().forEach { it.updateState(ComponentState.selected, ActionType.select_presentation) }
                containers().forEach { it.updateState(ComponentState.selected, ActionType.select_presentation) }
                carousels().forEach { it.selectedPresentation(presentationVendorId) }
            }
        }
    }

    fun onDestroy() {
        containersSetup().forEach { it.onDestroy() }
    }

    fun onDisplayed() {
        containersSetup().forEach { it.onDisplayed() }
    }

    fun onHidden() {
        containersSetup().forEach { it.onHidden() }
    }

    /**
     * Returns the result of the last listener's restoreState, or null when no listener is
     * registered.
     */
    suspend fun restoreState(): Unit? {
        selectedPlanId.let {
            // The id is cleared before replaying so the presentation path's same-id early return
            // cannot skip the replay.
            selectedPlanId = null

            PLYViewController.applySelectedForPlan(null, it, true)
        }

        selectedPresentationId.let {
            // Cleared for the same reason as the plan id above.
            selectedPresentationId = null

            PLYViewController.applySelectedForPresentation(null, it, true)
        }

        return withContext(Dispatchers.Main) {
            PLYViewController.listeners.lastOrNull()?.restoreState()
        }
    }

    /**
     * Focus goes first to a container whose first action is select_presentation, then to such a
     * child; when both exist, the child's request comes last.
     */
    fun setupFocus() {
        val rootContainer = containersSetup().filter { it.component.actions().isNotEmpty() }.find {
            it.component.actions().firstOrNull()?.type == ActionType.select_presentation
        }

        rootContainer?.componentView?.requestFocus()

        val rootComponent = containersSetup().flatMap { it.children }.filter { it.component.actions().isNotEmpty() }.find {
            it.component.actions().firstOrNull()?.type == ActionType.select_presentation
        }

        rootComponent?.componentView?.requestFocus()
    }
}
