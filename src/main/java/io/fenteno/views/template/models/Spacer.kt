/*
 * Spacer component serialized under the type name "spacer".
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("spacer")
internal class Spacer : Component() {

    /**
     * A style size alone counts as both height and width.
     */
    override fun hasHeight(): Boolean = super.hasHeight() || style().size != null

    override fun hasWidth(): Boolean = super.hasWidth() || style().size != null
}
