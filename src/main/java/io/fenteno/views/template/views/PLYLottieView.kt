/*
 * Hosts a Lottie animation view, created by reflection when the Lottie class can be loaded, or
 * else a plain ImageView, and drives it through PLYLottieInterface. setup loads the animation from
 * a URL, loops it or plays it once, sets the scale type and starts it; play and stop call
 * playAnimation and pauseAnimation. Without Lottie every call returns at once, and reflective
 * failures are only logged.
 */
package io.fenteno.views.template.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.Keep
import io.fenteno.ext.PLYLogger
import io.fenteno.views.template.interfaces.PLYLottieInterface

@Keep
@SuppressLint("AppCompatCustomView")
internal class PLYLottieView(context: Context): FrameLayout(context), PLYLottieInterface {

    // Lottie is reached through reflection; an ImageView stands in when it is absent
    val view: Any = if (hasLottie()) getLottieAnimationView() else ImageView(context)

    init {
        if(view is View) addView(view)
    }

    /**
     * Falls back to an ImageView if loading the class or calling its Context constructor fails.
     */
    private fun getLottieAnimationView(): Any {
        return try {
            val clazz = Class.forName("com.airbnb.lottie.LottieAnimationView")
            val constructor = clazz.getDeclaredConstructor(Context::class.java)
            constructor.newInstance(context)
        } catch (e: Exception) {
            ImageView(context)
        }
    }

    /**
     * Re-checked on every call; any exception from the lookup counts as absent.
     */
    private fun hasLottie(): Boolean {
        return try {
            Class.forName("com.airbnb.lottie.LottieAnimationView")
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun play() {
        if (!hasLottie()) return
        try {
            // getDeclaredMethod sees only methods declared on the view's own class, not inherited
            // ones; a miss just logs a warning.
            val playAnimationMethod = view.javaClass.getDeclaredMethod("playAnimation")
            playAnimationMethod.invoke(view)
        } catch (e: Exception) {
            PLYLogger.w("Unable to call Lottie method playAnimation", e)
        }
    }

    override fun setup(
        url: String,
        repeat: Boolean,
        scaleType: ImageView.ScaleType
    ) {
        if (!hasLottie()) return

        try {
            val setAnimationMethod = view.javaClass.getDeclaredMethod("setAnimationFromUrl", String::class.java)
            setAnimationMethod.invoke(view, url)

            // Boolean::class.java is the primitive boolean type, as Integer.TYPE below is
            // primitive int.
            val enableMergePathsMethod = view.javaClass.getDeclaredMethod("enableMergePathsForKitKatAndAbove", Boolean::class.java)
            enableMergePathsMethod.invoke(view, true)

            val setRepeatModeMethod = view.javaClass.getDeclaredMethod("setRepeatMode", Integer.TYPE)
            setRepeatModeMethod.invoke(view, ValueAnimator.RESTART)

            val setRepeatCountMethod = view.javaClass.getDeclaredMethod("setRepeatCount", Integer.TYPE)
            // INFINITE loops forever; a count of 0 plays the animation once.
            setRepeatCountMethod.invoke(view, if (repeat) ValueAnimator.INFINITE else 0)
        } catch (e: Exception) {
            PLYLogger.w("Unable to call Lottie method", e)
        }

        // Runs even if a reflective call above failed.
        if (view is ImageView) {
            view.scaleType = scaleType
        }
        this.play()
    }

    override fun stop() {
        if (!hasLottie()) return
        try {
            val pauseAnimationMethod = view.javaClass.getDeclaredMethod("pauseAnimation")
            pauseAnimationMethod.invoke(view)
        } catch (e: Exception) {
            PLYLogger.w("Unable to call Lottie method pauseAnimation", e)
        }
    }

}
