// Stand-in for the product's video player module: keeps what it is told and whether it plays; shows no video.
package io.fenteno.player

import android.content.Context
import android.view.View
import io.fenteno.views.template.interfaces.PLYPlayerInterface

// Internal: a public class may not expose the SDK's internal PLYPlayerInterface. VideoView builds it by reflection.
internal class PLYPlayerView(context: Context) : View(context), PLYPlayerInterface {
    var url: String? = null
        private set
    var contentMode: String? = null
        private set
    var isMuted = false
        private set
    var repeat = true
        private set
    var isPlaying = false
        private set

    override fun setup(url: String, contentMode: String, isMuted: Boolean, repeat: Boolean) {
        this.url = url
        this.contentMode = contentMode
        this.isMuted = isMuted
        this.repeat = repeat
    }

    override fun play() {
        isPlaying = url != null
    }

    override fun pause() {
        isPlaying = false
    }

    override fun release() {
        isPlaying = false
        url = null
    }
}
