/*
 * Contract for an animation view: setup takes source URL, looping and scaling.
 */
package io.fenteno.views.template.interfaces

import android.widget.ImageView

internal interface PLYLottieInterface {
    fun setup(url: String, repeat: Boolean, scaleType: ImageView.ScaleType)
    fun play()
    fun stop()
}
