/*
 * One sized image variant with its url and dimensions, where any field may be absent and then
 * stays null.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

@Serializable
data class ImageSize(
    val url: String? = null,
    val width: Int? = null,
    val height: Int? = null
)
