/*
 * Fills a gap in a template with a fixed-size view. When the style's size is set it sizes both
 * dimensions; otherwise width and height are used.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.template.models.Spacer

internal class SpaceView(override val context: Context, override val component: Spacer): ChildView<Spacer>(context, component) {

    override val view: View

    init {
        // Any color, gradient or border style needs a drawable View; otherwise a Space, which
        // draws nothing, is enough. The choice is made once at construction.
        view = if (hasToDraw()) View(context) else Space(context)
    }

    private fun hasToDraw(): Boolean {
        return component.style().backgroundColor != null || component.style().backgroundGradient != null || component.style().color != null ||
                component.style().borderColor != null || component.style().selectedColor != null || component.style().unSelectedColor != null
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // A single size overrides both width and height, giving a square.
        val width = if (component.style().size != null) {
            view.computeWidth(component.style().size)
        } else {
            view.computeWidth(component.style().width)
        }

        val height = if (component.style().size != null) {
            view.computeHeight(component.style().size)
        } else {
            view.computeHeight(component.style().height)
        }

        view.layoutParams = ViewGroup.LayoutParams(width, height)
    }
}
