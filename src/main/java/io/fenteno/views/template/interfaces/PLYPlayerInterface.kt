/*
 * Contract for a media player; setup repeats by default unless told otherwise.
 */
package io.fenteno.views.template.interfaces

internal interface PLYPlayerInterface {
    fun setup(url: String, contentMode: String, isMuted: Boolean, repeat: Boolean = true)
    fun play()
    fun pause()
    fun release()
}
