/*
 * Serializable base that keeps optional per-state styles keyed by state value and resolves the
 * active one with fallbacks.
 */
package io.fenteno.views.template.models

import io.fenteno.ext.ComponentState
import kotlinx.serialization.Serializable

@Serializable
abstract class Styled {

    var styles: Map<String, Style>? = null
    var state: ComponentState = ComponentState.normal

    open fun defaultStyle() : Style {
        styles?.get(ComponentState.normal.value)?.let { return it }
        return DefaultStyle()
    }

    /**
     * Tries the current state's style, then defaultStyle(): the normal-state style, else
     * DefaultStyle().
     */
    open fun style() : Style {
        styles?.get(state.value)?.let { return it }
        return defaultStyle()
    }

    fun hasState(state: ComponentState) = styles?.get(state.value) != null
}
