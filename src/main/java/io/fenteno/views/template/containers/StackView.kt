/*
 * Lays out a stack component's children in one LinearLayout. setup turns each child's style into
 * LinearLayout.LayoutParams (size, weight and gravity) and records the children sized by
 * proportion. The view's onMeasure caps the stack, then measures once more if any of those
 * children needs a new height. setup must run before the first measure, because every pass reads
 * the proportions map that setup fills.
 */
package io.fenteno.views.template.containers

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.template.models.Spacer
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.VStack
import io.fenteno.views.template.views.capMeasureSpec
import kotlin.math.roundToInt

/**
 * A vstack (column) or hstack (row) in a LinearLayout. Children that expand to fill, and spacers
 * without a size along the axis, share the space left along the axis (weight 1); across it a child
 * is placed by its own alignment, or stretched when it has none (fit). An hstack without a height
 * cannot stretch (LinearLayout would size it by its fixed children only), so its children wrap.
 * Sizes follow a zstack's rules: max sizes, proportion, and the stack's own min and max.
 */
internal class StackView(override val context: Context, override val component: Stack) : ContainerView<Stack>(context, component) {
    /**
     * Any stack other than a VStack is laid out as a row.
     */
    private val vertical = component is VStack

    // A child with a proportion and no height of its own is as high as its width gives (width / proportion)
    private val proportions = HashMap<View, Float>()

    override val view: LinearLayout = object : LinearLayout(context) {
        // The stack caps itself at its min and max sizes, as PLYFrameLayout does.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = capMeasureSpec(widthMeasureSpec, componentMinWidth, componentMaxWidth)
            val height = capMeasureSpec(heightMeasureSpec, componentMinHeight, componentMaxHeight)
            super.onMeasure(width, height)
            var again = false
            // The first pass gives each proportioned child its width, and its height is then width
            // / proportion: 300 px at proportion 1.5 gives 200. Only a changed height triggers the
            // second pass, so the next measure at the same width finds the heights equal and skips
            // it.
            proportions.forEach { (child, proportion) ->
                val childHeight = (child.measuredWidth / proportion).roundToInt()
                if (child.layoutParams.height != childHeight) {
                    child.layoutParams.height = childHeight
                    again = true
                }
            }
            if (again) super.onMeasure(width, height)
        }
    }.apply {
        orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // The stack's own alignment places the children along its axis, and across it those of a
        // fixed size that have no alignment of their own.
        view.gravity = verticalGravity(component.style().vAlign) or horizontalGravity(component.style().hAlign)

        component.components().forEach { child ->
            val wrapper = view.getComponentView(child) ?: return@forEach
            val childView = wrapper.componentView
            // Sizes a child set up for itself (separator, spacer, scroll, carousel) are kept.
            val own = childView.layoutParams
            // An explicit expandToFill wins. Otherwise only a Spacer with no size along the axis
            // expands: a Spacer without a height in a vstack expands, one with a height does not.
            val expand = child.expandToFill ?: (child is Spacer && !(if (vertical) child.hasHeight() else child.hasWidth()))
            val align = if (vertical) horizontalGravity(child.style().hAlign) else verticalGravity(child.style().vAlign)
            val across = if (align == Gravity.NO_GRAVITY && (vertical || component.hasHeight())) MATCH_PARENT else WRAP_CONTENT

            // As in a zstack, a size is the width (height), else the max width (max height), capped at the max.
            val width = if (!vertical && expand) 0 else own?.width
                ?: cap(computeWidth(childView, child.style().width ?: child.style().maxWidth, if (vertical) across else WRAP_CONTENT), wrapper.componentMaxWidth)
            val height = if (vertical && expand) 0 else own?.height
                ?: cap(computeHeight(childView, child.style().height ?: child.style().maxHeight, if (vertical) WRAP_CONTENT else across), wrapper.componentMaxHeight)
            // A proportion counts only when nothing else sets the height (no own layout params, no
            // style height, not expanding in a vstack) and the width is not WRAP_CONTENT.
            if ((child.style().proportion ?: 0f) > 0f && own == null && child.style().height == null && height != 0 && width != WRAP_CONTENT) {
                proportions[childView] = child.style().proportion!!
            }
            // Weight 1 shares the space left along the axis. A child without an alignment gets no
            // layout gravity and so follows the stack's gravity.
            childView.layoutParams = LinearLayout.LayoutParams(width, height, if (expand) 1f else 0f).apply { if (align != Gravity.NO_GRAVITY) gravity = align }
            addChild(wrapper)
        }
    }

    /**
     * A max of 0 or less means no cap. MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through
     * because the range 1 until size is empty. So cap(300, 200) is 200 and cap(150, 200) is 150.
     */
    private fun cap(size: Int, max: Int) = if (max in 1 until size) max else size

    /**
     * Unknown or null alignments give NO_GRAVITY. START and END follow the layout direction.
     */
    private fun horizontalGravity(align: String?) = when (align) {
        "center", "middle" -> Gravity.CENTER_HORIZONTAL
        "left", "leading" -> Gravity.START
        "right", "trailing" -> Gravity.END
        else -> Gravity.NO_GRAVITY
    }

    private fun verticalGravity(align: String?) = when (align) {
        "center", "middle" -> Gravity.CENTER_VERTICAL
        "top" -> Gravity.TOP
        "bottom" -> Gravity.BOTTOM
        else -> Gravity.NO_GRAVITY
    }
}
