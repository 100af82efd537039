package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The style of a component in one state. Sizes are strings: points ("12"), or a percentage ("50%").
 */
@Serializable
open class Style(
    var width: String? = null,
    var height: String? = null,
    var size: String? = null,
    var thickness: Float? = null,
    @SerialName("min_width") var minWidth: String? = null,
    @SerialName("max_width") var maxWidth: String? = null,
    @SerialName("min_height") var minHeight: String? = null,
    @SerialName("max_height") var maxHeight: String? = null,
    var padding: Float? = null,
    var alpha: Float? = null,
    @SerialName("corner_radius") var cornerRadius: Float? = null,
    @SerialName("background_color") var backgroundColor: String? = null,
    @SerialName("background_gradient") var backgroundGradient: BackgroundGradient? = null,
    @SerialName("border_width") var borderWidth: Float? = null,
    @SerialName("border_color") var borderColor: String? = null,
    @SerialName("border_gradient") var borderGradient: BackgroundGradient? = null,
    @SerialName("h_align") var hAlign: String? = null,
    @SerialName("v_align") var vAlign: String? = null,
    var proportion: Float? = null,
    @SerialName("content_mode") var contentMode: String? = null,
    var color: String? = null,
    @SerialName("selected_color") var selectedColor: String? = null,
    @SerialName("unselected_color") var unSelectedColor: String? = null,
    var font: Font? = null,
    var strike: Boolean? = null,
    var underline: Boolean? = null,
    var alignment: String? = null
)

/**
 * The style of a component that declares none.
 */
class DefaultStyle : Style()
