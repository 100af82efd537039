/*
 * Draws a separator line as a PLYSeparator sized by orientation. Thickness sets the cross
 * dimension, and the length is the style size or fills the parent.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.ViewGroup
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.models.Separator
import io.fenteno.views.template.views.PLYSeparator
import kotlin.math.roundToInt

internal class SeparatorView(override val context: Context, override val component: Separator) : ChildView<Separator>(context, component) {

    override val view: PLYSeparator = PLYSeparator(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        val thickness = component.style().thickness

        // Only an explicit false makes it vertical; a null isHorizontal is laid out horizontally.
        if (component.isHorizontal == false) {
            // A missing thickness defaults to 1 converted by px(). A given thickness is converted
            // and then rounded to whole pixels.
            val width = thickness?.px()?.roundToInt() ?: 1.px()
            val height = if (component.style().height != null) view.computeHeight(component.style().height, -1) else ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams = ViewGroup.LayoutParams(width, height)
        } else {
            val width = if (component.style().width != null) view.computeWidth(component.style().width, -1) else ViewGroup.LayoutParams.MATCH_PARENT
            val height = thickness?.px()?.roundToInt() ?: 1.px()
            view.layoutParams = ViewGroup.LayoutParams(width, height)
        }

        // Without a style color the view keeps its default background.
        component.style().color?.let {
            view.setBackgroundColor(it.parseColor())
        }
    }
}
