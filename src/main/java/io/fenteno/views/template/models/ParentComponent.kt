/*
 * Sealed base for components that hold child components.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

@Serializable
sealed class ParentComponent: Component() {
    internal var components: List<Component?>? = null
    /**
     * Skips null children; a missing list yields an empty list.
     */
    fun components(): List<Component> = components?.filterNotNull() ?: emptyList()
}
