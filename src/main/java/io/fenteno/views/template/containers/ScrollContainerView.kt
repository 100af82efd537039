/*
 * Puts a Scroll component's single child inside a scroll view: a NestedScrollView when direction
 * is vertical, a HorizontalScrollView otherwise. setup sizes the scroll view from its style and
 * hides both scrollbars. Then, in a posted block, it builds the child (an empty Frame when
 * component.child is null), gives it layout params for the scroll axis and adds it through
 * addChild.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import androidx.core.widget.NestedScrollView
import io.fenteno.common.getScreenHeight
import io.fenteno.ext.Direction
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.isRightToLeft
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Scroll
import io.fenteno.views.template.views.FentenoView

internal class ScrollContainerView(override val context: Context, private val direction: Direction, override val component: Scroll): ContainerView<Scroll>(context, component) {

    override val view: FrameLayout = if (direction == Direction.vertical) {
        NestedScrollView(context)
    } else {
        HorizontalScrollView(context)
    }

    private fun computeChildLayoutParams(childView: ViewGroup, child: FentenoView<out Component>): FrameLayout.LayoutParams {
        // Content is free along the scroll axis. A vertical scroll fills the width and sizes the
        // height from the style against the screen height, defaulting to WRAP_CONTENT. A
        // horizontal one wraps its width and fills the height.
        return when (view) {
            is NestedScrollView -> FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, computeHeight(childView, child.component.style().height, FrameLayout.LayoutParams.WRAP_CONTENT, context.getScreenHeight()))
            else -> {
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT)
            }
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // Width and height default to MATCH_PARENT when the style gives none.
        view.layoutParams = ViewGroup.LayoutParams(
            computeWidth(view, component.style().width, FrameLayout.LayoutParams.MATCH_PARENT),
            computeHeight(view, component.style().height, FrameLayout.LayoutParams.MATCH_PARENT)
        )

        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false

        view.post {
            if (isRightToLeft()) view.layoutDirection = View.LAYOUT_DIRECTION_RTL

            val child = when(view) {
                is NestedScrollView -> {
                    // Fill viewport stretches content shorter than the scroll view so that it
                    // fills it.
                    view.isFillViewport = true
                    getComponentView(view, component.child ?: Frame())
                }
                is HorizontalScrollView -> {
                    view.isFillViewport = true
                    getComponentView(view, component.child ?: Frame())
                }
                else -> null
            }

            child?.componentView?.let {
                // A child whose view is not a ViewGroup is neither given params nor added.
                if (it is ViewGroup) {
                    // Params are set before addChild so the view is attached with them.
                    it.layoutParams = computeChildLayoutParams(it, child)
                    addChild(child)
                }
            }
        }
    }
}
