package io.fenteno.views.template.containers

import android.content.Context
import android.view.Gravity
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

/**
 * A vstack (column) or hstack (row) in a LinearLayout. Children that expand to fill, and spacers
 * without a size along the axis, share the space left along the axis (weight 1); across it a child
 * is placed by its own alignment, or stretched when it has none (fit). An hstack without a height
 * cannot stretch (LinearLayout would size it by its fixed children only), so its children wrap.
 */
internal class StackView(override val context: Context, override val component: Stack) : ContainerView<Stack>(context, component) {
    private val vertical = component is VStack

    override val view = LinearLayout(context).apply {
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
            val expand = child.expandToFill ?: (child is Spacer && !(if (vertical) child.hasHeight() else child.hasWidth()))
            val align = if (vertical) horizontalGravity(child.style().hAlign) else verticalGravity(child.style().vAlign)
            val across = if (align == Gravity.NO_GRAVITY && (vertical || component.hasHeight())) MATCH_PARENT else WRAP_CONTENT

            val width = if (!vertical && expand) 0 else own?.width ?: computeWidth(childView, child.style().width, if (vertical) across else WRAP_CONTENT)
            val height = if (vertical && expand) 0 else own?.height ?: computeHeight(childView, child.style().height, if (vertical) WRAP_CONTENT else across)
            childView.layoutParams = LinearLayout.LayoutParams(width, height, if (expand) 1f else 0f).apply { if (align != Gravity.NO_GRAVITY) gravity = align }
            addChild(wrapper)
        }
    }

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
