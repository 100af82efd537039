package io.fenteno.views.template.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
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
     * Caps each incoming spec at the configured bounds and keeps the parent's measure mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            capMeasureSpec(widthMeasureSpec, componentMinWidth, componentMaxWidth),
            capMeasureSpec(heightMeasureSpec, componentMinHeight, componentMaxHeight)
        )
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

/**
 * Caps a measure spec at max and raises it to min, keeping its mode. A bound of 0 or less is
 * ignored. Min is checked after max, so min wins when the two conflict. For example, parent 300,
 * max 100 and min 150 give 150.
 */
internal fun capMeasureSpec(spec: Int, min: Int, max: Int): Int {
    var size = View.MeasureSpec.getSize(spec)
    if (max in 1 until size) size = max
    if (min > 0 && min > size) size = min
    return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.getMode(spec))
}
