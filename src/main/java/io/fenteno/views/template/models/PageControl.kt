/*
 * Component with no fields, chosen during decoding when the tag is "page_control".
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("page_control")
class PageControl: Component() {
}
