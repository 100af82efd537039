/*
 * Describes the serialized "video" component; missing keys give no URL, sound on, "fill" content
 * mode and repeating playback.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("video")
internal data class Video(
    @SerialName("video_url")
    val videoUrl: String? = null,
    @SerialName("is_muted")
    val isMuted: Boolean = false,
    @SerialName("content_mode")
    val contentMode: String = "fill",
    val repeat: Boolean = true
): Component()
