/*
 * An always-indeterminate gray spinner whose measured size can be clamped between optional minimum
 * and maximum widths and heights. setParams stores the bounds, and onMeasure rewrites each
 * incoming spec with them before handing it to ProgressBar, keeping the parent's measure mode.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.ProgressBar

internal class PLYProgressBar : ProgressBar {

    /**
     * A bound of 0 or less disables that check.
     */
    private var componentMinWidth = 0
    private var componentMaxWidth = 0
    private var componentMinHeight = 0
    private var componentMaxHeight = 0

    constructor(context: Context) : super(context) {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(Color.GRAY)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newWidth = widthMeasureSpec
        var newHeight = heightMeasureSpec

        // Max is tested against the parent's size, then min against the result, so min wins on
        // conflict: parent 200, max 80 and min 120 give 120.
        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(widthMeasureSpec)) {
            val mode: Int = MeasureSpec.getMode(widthMeasureSpec)
            newWidth = MeasureSpec.makeMeasureSpec(componentMaxWidth, mode)
        }

        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(newWidth)) {
            val mode: Int = MeasureSpec.getMode(widthMeasureSpec)
            newWidth = MeasureSpec.makeMeasureSpec(componentMinWidth, mode)
        }

        if (componentMaxHeight > 0 && componentMaxHeight < MeasureSpec.getSize(heightMeasureSpec)) {
            val mode: Int = MeasureSpec.getMode(heightMeasureSpec)
            newHeight = MeasureSpec.makeMeasureSpec(componentMaxHeight, mode)
        }

        if (componentMinHeight > 0 && componentMinHeight > MeasureSpec.getSize(newHeight)) {
            val mode: Int = MeasureSpec.getMode(heightMeasureSpec)
            newHeight = MeasureSpec.makeMeasureSpec(componentMinHeight, mode)
        }

        super.onMeasure(newWidth, newHeight)
    }

    /**
     * Takes effect on the next measure pass, since it does not request a layout itself.
     */
    fun setParams(
        componentMinWidth: Int,
        componentMaxWidth: Int,
        componentMinHeight: Int,
        componentMaxHeight: Int
    ) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }
}
