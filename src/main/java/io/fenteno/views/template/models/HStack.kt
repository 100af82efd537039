/*
 * Adds a Stack subtype that polymorphic decoding selects under the discriminator "hstack".
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("hstack")
internal class HStack : Stack()
