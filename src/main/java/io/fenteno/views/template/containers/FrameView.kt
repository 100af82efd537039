/*
 * Lays out a Frame component's children on top of one another in a PLYFrameLayout, positioning
 * each one through a ConstraintSet built from its style. setup applies the frame's own size
 * limits, then in a posted block clears the layout and creates a wrapper for each component. It
 * adds each wrapper with addChild and records its alignment, size bounds, aspect ratio, alpha and
 * visibility, then applies the whole set once at the end. draw later clones the current
 * constraints and changes only each child's alpha. Several choices read view.width and
 * view.measuredHeight, so they depend on whether the frame has already been laid out.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import io.fenteno.common.getDeviceType
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.Video
import io.fenteno.views.template.views.PLYFrameLayout

internal class FrameView(override val context: Context, override val component: Frame): ContainerView<Frame>(context, component) {
    override val view = PLYFrameLayout(context)

    /**
     * Apply constraints to a child view based on its styling properties.
     * @param constraintSet The ConstraintSet to modify
     * @param child The child view
     * @param childComponent The child component containing styling information
     */
    private fun applyConstraintsToChild(constraintSet: ConstraintSet, child: View, childComponent: Component) {

        // Position - horizontal constraints
        when (childComponent.style().hAlign) {
            "center", "middle" -> {
                // Center the view horizontally
                constraintSet.connect(child.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraintSet.connect(child.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                // In every aligned case the size is the style width, or maxWidth when width is
                // missing, handed to computeWidth with WRAP_CONTENT as the fallback.
                constraintSet.constrainWidth(child.id, computeWidth(child, childComponent.style().width ?: childComponent.style().maxWidth, ConstraintSet.WRAP_CONTENT))
            }
            "left", "leading" -> {
                // START and END follow layout direction, so a left or leading child sits on the
                // right in a right-to-left layout.
                constraintSet.connect(child.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraintSet.constrainWidth(child.id, computeWidth(child, childComponent.style().width ?: childComponent.style().maxWidth, ConstraintSet.WRAP_CONTENT))
            }
            "right", "trailing" -> {
                constraintSet.connect(child.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraintSet.constrainWidth(child.id, computeWidth(child, childComponent.style().width ?: childComponent.style().maxWidth, ConstraintSet.WRAP_CONTENT))
            }
            else -> { // fit
                // Any hAlign not matched above, including null, is treated as fit.
                constraintSet.connect(child.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                constraintSet.connect(child.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                // Fit stretches between start and end (MATCH_CONSTRAINT). The exception is a
                // frame with no style width that has not been laid out yet (width <= 0), where the
                // child wraps content.
                constraintSet.constrainWidth(
                    child.id,
                    computeWidth(
                        child,
                        childComponent.style().width ?: childComponent.style().maxWidth,
                        if (component.style().width == null && view.width <= 0) ConstraintSet.WRAP_CONTENT else ConstraintSet.MATCH_CONSTRAINT
                    )
                )
            }
        }

        // Position - vertical constraints
        when (childComponent.style().vAlign) {
            "bottom" -> {
                constraintSet.connect(child.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                // Vertical sizes pass view.measuredHeight to computeHeight, which is still 0 if
                // the frame has not been measured yet.
                constraintSet.constrainHeight(child.id, computeHeight(child, childComponent.style().height ?: childComponent.style().maxHeight, ConstraintSet.WRAP_CONTENT, view.measuredHeight))
            }
            "top" -> {
                constraintSet.connect(child.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.constrainHeight(child.id, computeHeight(child, childComponent.style().height ?: childComponent.style().maxHeight, ConstraintSet.WRAP_CONTENT, view.measuredHeight))
            }
            "center", "middle" -> {
                // Center the view vertically
                constraintSet.connect(child.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(child.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                constraintSet.constrainHeight(child.id, computeHeight(child, childComponent.style().height ?: childComponent.style().maxHeight, ConstraintSet.WRAP_CONTENT, view.measuredHeight))
            }
            else -> {
                // Stretch the view vertically (fit)
                constraintSet.connect(child.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                constraintSet.connect(child.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                // With an explicit frame height, fit children fill it (MATCH_CONSTRAINT). Otherwise
                // the default comes from getDefaultHeightForView.
                constraintSet.constrainHeight(
                    child.id,
                    computeHeight(child,
                        childComponent.style().height ?: childComponent.style().maxHeight,
                        if (component.style().height == null) getDefaultHeightForView(childComponent) else ConstraintSet.MATCH_CONSTRAINT,
                        view.measuredHeight
                )
                )
            }
        }
    }

    private fun getDefaultHeightForView(child: Component): Int {
        // Used only when the frame has no style height. For example, a text child gets
        // WRAP_CONTENT, while a Stack gets WRAP_CONTENT on the first pass (measuredHeight 0) and
        // MATCH_CONSTRAINT once the frame has been measured.
        return if (child is Image || child is Video || (child is Stack && view.measuredHeight > 0)) {
            // Images, videos and already measured stacks use MATCH_CONSTRAINT
            ConstraintSet.MATCH_CONSTRAINT
        } else {
            ConstraintSet.WRAP_CONTENT
        }
    }

    private fun getVisibilityOfChild(childComponent: Component): Int {
        // Only an alpha of exactly 0 hides the child, and as GONE it also gives up its space. A
        // missing alpha stays VISIBLE.
        return if (childComponent.style().alpha == 0f) {
            ConstraintSet.GONE
        } else {
            ConstraintSet.VISIBLE
        }
    }

    override fun draw() {
        super.draw()

        // Cloning keeps the constraints already applied, so this pass changes only alpha.
        view.post {
            // Apply styling to children
            val constraintSet = ConstraintSet()
            constraintSet.clone(view)

            // Children are looked up by index, so this relies on the child wrappers following
            // components() order.
            component.components().forEachIndexed { index, child ->
                val wrapper = children.getOrNull(index)
                if (wrapper != null) {
                    // A missing style alpha restores full opacity. Components with no wrapper at
                    // their index are skipped.
                    constraintSet.setAlpha(wrapper.componentView.id, child.style().alpha ?: 1f)
                }
            }
            constraintSet.applyTo(view)
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // TV
        if (context.getDeviceType() == "TV") {
            // Runs after super.setup, which turned clipping off on TV, and turns it back on only
            // when the first component is an Image or Video.
            if (component.components().firstOrNull() is Image || component.components().firstOrNull() is Video)
                view.clipChildren = true
        }

        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        // Deferred with post. Constraints are cloned before removeAllViews so the set starts from
        // the current layout, and the children are then rebuilt from scratch.
        view.post {
            if (isRightToLeft()) view.layoutDirection = View.LAYOUT_DIRECTION_RTL

            // Apply styling to children
            val constraintSet = ConstraintSet()
            constraintSet.clone(view)
            view.removeAllViews()

            component.components().forEach { child ->
                val wrapper = getComponentView(view, child)

                if (wrapper != null) {
                    // ConstraintSet keys everything by view id, so a child without one gets a
                    // generated unique id; otherwise every such child would share NO_ID.
                    if (wrapper.componentView.id == View.NO_ID) {
                        wrapper.componentView.id = View.generateViewId()
                    }
                    addChild(wrapper)
                    applyConstraintsToChild(constraintSet, wrapper.componentView, child)
                    // Minimums come from the view's minimumWidth and minimumHeight. Maximums are
                    // set only when positive, so 0 means no cap.
                    constraintSet.constrainMinWidth(wrapper.componentView.id, wrapper.componentView.minimumWidth)
                    if (wrapper.componentMaxWidth > 0) constraintSet.constrainMaxWidth(wrapper.componentView.id, wrapper.componentMaxWidth)
                    constraintSet.constrainMinHeight(wrapper.componentView.id, wrapper.componentView.minimumHeight)
                    if (wrapper.componentMaxHeight > 0) constraintSet.constrainMaxHeight(wrapper.componentView.id, wrapper.componentMaxHeight)

                    val proportion = child.style().proportion

                    if (proportion != null && proportion > 0.0) {
                        // The ratio is width to height, so a proportion of 1.5 gives "1.5:1". It
                        // takes effect only on a dimension left at MATCH_CONSTRAINT.
                        constraintSet.setDimensionRatio(wrapper.componentView.id, "%s:1".format(proportion))
                    }
                    constraintSet.setAlpha(wrapper.componentView.id, child.style().alpha ?: 1f)
                    constraintSet.setVisibility(wrapper.componentView.id, getVisibilityOfChild(child))
                }
            }
            // Applied once, after every child has been added, so each id in the set refers to an
            // attached view.
            constraintSet.applyTo(view)
        }
    }
}
