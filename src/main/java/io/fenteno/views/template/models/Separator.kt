/*
 * Serializable separator component, tagged "separator", with an optional orientation flag.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("separator")
data class Separator(
    @SerialName("is_horizontal") val isHorizontal: Boolean? = null
) : Component() {
    /**
     * A style thickness counts as a set size on both axes, whatever isHorizontal says.
     */
    override fun hasHeight() = super.hasHeight() || style().thickness != null
    override fun hasWidth() = super.hasWidth() || style().thickness != null
}
