/*
 * Shows a template image in a platform image view, using the plain ImageView on TV and
 * AppCompatImageView otherwise. Setup defers its work to view.post, so measured sizes can be used
 * when available. It then applies the max bounds and scale type. Next it picks a URL from the
 * component's sizes that fits the measured or computed dimensions. Finally it hands that URL to
 * the shared Coil loader with the view as target.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import coil.request.ImageRequest
import io.fenteno.common.isTV
import io.fenteno.managers.PLYManager
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.ImageSize

internal class ImageView(override val context: Context, override val component: Image): ChildView<Image>(context, component) {

    override val view: android.widget.ImageView

    init {
        view = if (context.isTV()) {
            android.widget.ImageView(context)
        } else {
            AppCompatImageView(context)
        }
    }

    // Picks the smallest provided size that still covers the requested dimensions
    private fun getImageUrl(width: Int, height: Int) : String? {
        return component.sizes?.filter { it.width != null && it.width >= width && it.height != null && it.height >= height }
            ?.sortedBy {
                // Sorts by the short side of the request. For a 300x200 request, qualifying sizes
                // 400x250 and 320x210 are ordered by height, so 320x210 wins. No match, or null
                // sizes, falls back to imageUrl.
                if (width > height) { it.height } else { it.width }
            }?.firstOrNull()?.url ?: component.imageUrl
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        view.post {
            // Zero or negative limits leave the view's max size untouched.
            if (componentMaxHeight > 0) {
                view.maxHeight = componentMaxHeight
            }
            if (componentMaxWidth > 0) {
                view.maxWidth = componentMaxWidth
            }

            view.adjustViewBounds = true
            val contentMode = component.contentMode ?: component.style().contentMode
            // Unknown or null modes, like fill and crop, scale with CENTER_CROP.
            view.scaleType = when (contentMode) {
                "center" -> android.widget.ImageView.ScaleType.CENTER_INSIDE
                "fit" -> android.widget.ImageView.ScaleType.FIT_CENTER
                "crop" -> android.widget.ImageView.ScaleType.CENTER_CROP
                "fill" -> android.widget.ImageView.ScaleType.CENTER_CROP
                else -> android.widget.ImageView.ScaleType.CENTER_CROP
            }

            val imageUrl = getImageUrl(if (view.measuredWidth > 0) view.measuredWidth else view.computeWidth(
                component.style().width, -1),
                if (view.measuredHeight > 0) view.measuredHeight else view.computeHeight(
                    component.style().height, -1))

            PLYManager.coilImageLoader.enqueue(ImageRequest.Builder(view.context)
                .data(imageUrl)
                .target(view)
                .build())
        }
    }

}
