/*
 * Shows a Lottie animation either in a view built by the Fenteno.lottieView factory or in a
 * PLYLottieView. Playback follows lifecycle callbacks: being displayed starts it, while being
 * hidden or destroyed stops it. Both act only when the view implements PLYLottieInterface. Setup
 * passes the animation URL, looping flag and scale type to that interface, then caps the size
 * after layout for image views.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import io.fenteno.ext.Fenteno
import io.fenteno.views.template.interfaces.PLYLottieInterface
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.views.PLYLottieView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Keep
internal class LottieView(override val context: Context, override val component: Lottie) : ChildView<Lottie>(context, component) {

    /**
     * The factory is checked once at construction, so later changes to Fenteno.lottieView do not
     * affect an existing instance.
     */
    override val view: View = if (hasProvidedLottieView()) getClientLottieView() else PLYLottieView(context)

    private fun getClientLottieView() : View {
        // Falls back to an empty view when the provided factory gives no view
        return Fenteno.lottieView?.invoke() ?: View(context)
    }

    private fun hasProvidedLottieView() : Boolean {
        return Fenteno.lottieView != null
    }

    override fun onDestroy() {
        stop()
    }

    override fun onDisplayed() {
        play()
    }

    override fun onHidden() {
        stop()
    }

    fun play() {
        if (view is PLYLottieInterface) {
            launch {
                // Playback starts 100 ms after the coroutine launches.
                delay(100)
                view.play()
            }
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        component.animationUrl?.let {
            if (view is PLYLottieInterface){
                view.setup(
                    it,
                    component.repeat == true,
                    if (component.zoomToFill == true) android.widget.ImageView.ScaleType.CENTER_CROP else android.widget.ImageView.ScaleType.CENTER_INSIDE
                )
            }
        }

        view.post {
            if (componentMaxHeight > 0 && view is android.widget.ImageView) {
                view.maxHeight = componentMaxHeight
            }
            if (componentMaxWidth > 0 && view is android.widget.ImageView) {
                view.maxWidth = componentMaxWidth
            }
        }
    }

    fun stop() {
        if (view is PLYLottieInterface) {
            launch {
                view.stop()
            }
        }
    }

}
