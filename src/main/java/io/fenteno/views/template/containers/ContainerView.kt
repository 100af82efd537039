/*
 * Base for views that own child FentenoViews. It attaches their views to its own ViewGroup, keeps
 * them in children, and forwards lifecycle, label and state calls to each child in list order
 * after handling itself. Subclasses provide view, and componentView returns it so a container can
 * be nested like any other child.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.common.getDeviceType
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.views.isRightToLeft
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.views.FentenoView

internal abstract class ContainerView<T: Component>(override val context: Context, override val component: T): FentenoView<T>(context, component) {

    abstract val view: ViewGroup

    /**
     * Kept in addChild call order, which FrameView.draw relies on when it matches children to
     * components by index.
     */
    var children: MutableList<FentenoView<out Component>> = mutableListOf()
        private set

    fun addChild(child: FentenoView<out Component>, container: ViewGroup? = null) {
        if (child is ContainerView<*>) PLYViewController.addContainer(child)

        // A given container is attached in place of the child view only while it has no parent. If
        // it already has one, the child view is attached directly, but only when the child view is
        // itself detached. A view that already has a parent is never added again.
        if (container != null && container.parent == null) {
            view.addView(container)
        } else if (child.componentView.parent == null) {
            view.addView(child.componentView)
        }

        if (!children.contains(child))
            children.add(child)
    }

    override val componentView: View
        get() = view

    override fun onDestroy() {
        super.onDestroy()
        children.forEach {
            it.onDestroy()
        }
    }

    override fun onDisplayed() {
        super.onDisplayed()
        children.forEach {
            it.onDisplayed()
        }
    }

    override fun onHidden() {
        super.onHidden()
        children.forEach {
            it.onHidden()
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        if (isRightToLeft()) view.layoutDirection = View.LAYOUT_DIRECTION_RTL
        if (context.getDeviceType() == "TV") {
            view.clipChildren = false
            view.clipToPadding = false
        }
    }

    /**
     * Recurses through nested containers and refreshes only LabelView text. Other children are
     * left alone.
     */
    fun updateLabels() {
        children.forEach {
            if (it is ContainerView<*>)
                it.updateLabels()
            else if (it is LabelView)
                it.updateText()
        }
    }

    override fun updateState(state: ComponentState, actionType: ActionType?) {
        super.updateState(state, actionType)

        // Children are skipped only for a select_presentation action on a container whose main
        // action is select_plan, purchase or restore. The container itself still updates through
        // super.
        if (actionType != ActionType.select_presentation || !component.hasMainAction(ActionType.select_plan, ActionType.purchase, ActionType.restore))
            children.forEach {
                it.updateState(state, actionType)
            }
    }

}
