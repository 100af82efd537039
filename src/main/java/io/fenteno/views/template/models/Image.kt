/*
 * Holds an image component decoded by kotlinx.serialization from snake_case keys, where each field
 * defaults to null so absent keys still decode.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name image identifies this subtype when Component values are serialized
 * polymorphically.
 */
@Serializable
@SerialName("image")
data class Image(
    @SerialName("image_url")
    val imageUrl: String? = null,
    @SerialName("content_mode")
    val contentMode: String? = null,
    @SerialName("sizes")
    val sizes: List<ImageSize>? = null
) : Component()
