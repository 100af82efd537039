/*
 * Renders a loader as a PLYProgressBar whose size limits and indeterminate tint are taken from the
 * component on each draw.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import io.fenteno.views.parseColor
import io.fenteno.views.template.models.Loader
import io.fenteno.views.template.views.PLYProgressBar

internal class LoaderView(override val context: Context, override val component: Loader): ChildView<Loader>(context, component) {

    override val view: PLYProgressBar = PLYProgressBar(context)

    override fun draw() {
        super.draw()

        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        component.style().color?.let {
            // A color shorter than seven characters or not starting with # ends draw without
            // tinting. A value that fails to parse falls back to gray.
            if (it.length < 7 || !it.startsWith("#")) return

            try {
                view.indeterminateTintList = ColorStateList.valueOf(it.parseColor(Color.GRAY))
            } catch (e : Exception ){
                view.indeterminateTintList = ColorStateList.valueOf(Color.GRAY)
            }
        }
    }
}
