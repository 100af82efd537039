/*
 * Stack subclass serialized under the type name "vstack", adding no members.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vstack")
internal class VStack : Stack()
