package io.fenteno.views.template.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

internal class PLYFrameLayout : ConstraintLayout {

    private var componentMinWidth = 0
    private var componentMaxWidth = 0
    private var componentMinHeight = 0
    private var componentMaxHeight = 0

    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Caps each incoming spec at the configured bounds and keeps the parent's measure mode. A
     * bound of 0 or less is ignored.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        var newWidth = widthMeasureSpec
        var newHeight = heightMeasureSpec

        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(widthMeasureSpec)) {
            val mode: Int = MeasureSpec.getMode(widthMeasureSpec)
            newWidth = MeasureSpec.makeMeasureSpec(componentMaxWidth, mode)
        }

        // Min is checked after max, so min wins when the two conflict. For example, parent 300,
        // max 100 and min 150 give 150.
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
     * New bounds only take effect on the next measure pass. This method does not request a layout.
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
