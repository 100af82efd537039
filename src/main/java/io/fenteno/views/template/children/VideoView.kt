/*
 * Hosts a Video component inside whatever player view can be obtained and drives that player from
 * the component lifecycle. The player comes from Fenteno.playerView first, then from a bundled
 * player class loaded by name, and a blank View is the last resort. Every lifecycle override calls
 * super first. It then acts only when the chosen view implements PLYPlayerInterface: setup
 * configures the player, onDisplayed schedules play, onHidden cancels that and pauses, and
 * onDestroy releases it.
 */
package io.fenteno.views.template.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.views.template.interfaces.PLYPlayerInterface
import io.fenteno.views.template.models.Video
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class VideoView(override val context: Context, override val component: Video) : ChildView<Video>(context, component) {

    /**
     * Chosen once, at construction: a player supplied through Fenteno wins, then the bundled
     * player class if present, else a plain empty View so the component still lays out without
     * playback.
     */
    override val view: View
            = if (hasProvidedPlayer()) {
                getClientPlayerView()
            } else if (hasPlayerModule()){
                getPLYPlayerView()
            } else View(context)

    /**
     * Pending delayed play started by the latest onDisplayed, kept so onHidden can cancel it.
     */
    private var playJob: Job? = null

    private fun getClientPlayerView(): View {
        // A String is taken as a class name with a (Context) constructor, and any failure to load,
        // construct or cast it is logged and yields a blank View. A non-null value of any other
        // type also gives a blank View, and the bundled player is then not tried because
        // hasProvidedPlayer already returned true.
        return when (val provider = Fenteno.playerView) {
            is String -> {
                try {
                    val clazz = Class.forName(provider)
                    val constructor = clazz.getDeclaredConstructor(Context::class.java)
                    constructor.newInstance(context) as View
                } catch (e: Exception) {
                    PLYLogger.e("Unable to create instance of player view", e)
                    View(context)
                }
            }
            is View -> provider
            else -> View(context)
        }
    }

    private fun getPLYPlayerView(): View {
        return try {
            val clazz = Class.forName("io.fenteno.player.PLYPlayerView")
            val constructor = clazz.getDeclaredConstructor(Context::class.java)
            constructor.newInstance(context) as View
        } catch (e: Exception) {
            PLYLogger.e("Unable to create instance of PLYPlayerView", e)
            View(context)
        }
    }

    /**
     * Only checks that the bundled player class can be loaded; an exception while loading means it
     * is absent.
     */
    private fun hasPlayerModule(): Boolean {
        return try {
            Class.forName("io.fenteno.player.PLYPlayerView")
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun hasProvidedPlayer(): Boolean {
        // check if Fenteno has a provided player view
        return Fenteno.playerView != null
    }

    override fun onDestroy() {
        super.onDestroy()
        if (view is PLYPlayerInterface) {
            view.release()
        }
    }

    override fun onDisplayed() {
        super.onDisplayed()
        if (view is PLYPlayerInterface) {
            // play() runs 100 ms later in a coroutine, which onHidden cancels within that window.
            playJob = launch {
                delay(100)
                view.play()
            }
        }
    }

    override fun onHidden() {
        super.onHidden()
        if (view is PLYPlayerInterface) {
            playJob?.cancel()
            view.pause()
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // Without a videoUrl the player is never configured, though onDisplayed and onHidden still
        // call play and pause on it.
        if (view is PLYPlayerInterface && component.videoUrl != null) {
            view.setup(component.videoUrl, component.contentMode, component.isMuted, component.repeat)
        }
    }
}
