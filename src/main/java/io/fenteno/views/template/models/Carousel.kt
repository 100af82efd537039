/*
 * Carousel settings decoded from JSON, with snake_case keys mapped to camelCase properties; every
 * property is nullable and defaults to null, so missing keys decode without error.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "carousel" is what kotlinx.serialization uses as the type discriminator when
 * this class is encoded or decoded polymorphically.
 */
@Serializable
@SerialName("carousel")
data class Carousel(
    @SerialName("page_control")
    val pageControl: PageControl? = null,
    @SerialName("space_between_tiles")
    val spaceBetweenTiles: Int? = null,
    @SerialName("bounces")
    val bounces: Boolean? = null,
    @SerialName("page_control_position")
    val pageControlPosition: String? = null,
    @SerialName("tile_width")
    val tileWidth: String? = null,
    @SerialName("autoplay")
    val autoplay: Boolean? = null,
    @SerialName("interval")
    val interval: Long? = null,
    @SerialName("infinite")
    val infinite: Boolean? = null
) : ParentComponent()
