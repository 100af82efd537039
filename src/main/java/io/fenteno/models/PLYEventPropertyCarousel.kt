/*
 * Carousel state attached to events, encoded as JSON with the selected slide under
 * "selected_slide".
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYEventPropertyCarousel(
    @SerialName("selected_slide")
    val selectedSide: Int,
    val total: Int,
    val autoplay: Boolean,
    val version: Int
)
