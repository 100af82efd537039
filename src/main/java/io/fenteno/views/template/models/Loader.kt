/*
 * Describes a serialized "loader" component whose only behaviour is its default style.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("loader")
class Loader : Component() {

    override fun defaultStyle(): Style {
        return super.defaultStyle().apply {
            // If any one size bound is already set, the default 12 by 12 size is not applied.
            if (width == null && maxWidth == null && height == null && maxHeight == null) {
                width = "12"
                height = "12"
            }
        }
    }
}
