/*
 * Draws a centred row of pageCount circles, each one dot wide with a dot's gap between them, and
 * paints the one at currentItem in selectedColor. Setting pageCount re-measures, while setting
 * currentItem only redraws. The scroll listener added with recyclerView updates currentItem only
 * once snapHelper and a positive pageCount are set.
 */
package io.fenteno.views.template.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import io.fenteno.views.px

/**
 * The page dots of a carousel, one dot apart and centred. It follows the scrolls of recyclerView:
 * the page snapped by snapHelper becomes currentItem.
 */
internal class PagerIndicator(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dot = 8.px

    var selectedColor = Color.WHITE
    var unselectedColor = Color.LTGRAY
    var snapHelper: SnapHelper? = null

    var pageCount = 0
        set(value) {
            field = value
            requestLayout()
        }

    var currentItem = 0
        set(value) {
            field = value
            invalidate()
        }

    var recyclerView: RecyclerView? = null
        set(value) {
            field = value
            value?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val layoutManager = recyclerView.layoutManager ?: return
                    val snapped = snapHelper?.findSnapView(layoutManager) ?: return
                    // An infinite carousel holds a copy of the last and the first page around the
                    // pages: position 0 is the last page, the trailing copy the first one.
                    if (pageCount > 0) {
                        // The copies sit equally on both sides, so the offset is (itemCount -
                        // pageCount) / 2. With 3 pages and 5 items, position 0 maps to
                        // floorMod(-1, 3) = 2 and position 4 maps to 0. Without copies the offset
                        // is 0.
                        currentItem = Math.floorMod(layoutManager.getPosition(snapped) - (layoutManager.itemCount - pageCount) / 2, pageCount)
                    }
                }
            })
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width covers 2n - 1 dots, so 3 pages need 5. With 0 pages the count is -1, which is
        // coerced to 0.
        setMeasuredDimension(
            resolveSize(((pageCount * 2 - 1).coerceAtLeast(0) * dot).toInt(), widthMeasureSpec),
            resolveSize(dot.toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The first centre sits half a dot in from the row's left edge. Width 100, dot 8 and 3
        // pages give 34, then a centre every 2 dots, at 50 and 66.
        val start = (width - (pageCount * 2 - 1) * dot) / 2 + dot / 2
        for (i in 0 until pageCount) {
            paint.color = if (i == currentItem) selectedColor else unselectedColor
            canvas.drawCircle(start + i * 2 * dot, height / 2f, dot / 2, paint)
        }
    }
}
