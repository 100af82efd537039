/*
 * Models a serializable, styled UI component whose tap behaviour comes from an actions list or,
 * when that list is absent, from the single on_tap action. actionTypes() reads those actions to
 * answer the hasAction and hasMainAction checks.
 */
package io.fenteno.views.template.models

import io.fenteno.ext.ActionType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Component : Styled() {
    var type: String = ""
    var focusable: Boolean? = null

    @SerialName("on_tap")
    var action: Action? = null

    fun actions(): List<Action> {
        return when {
            actions.isNullOrEmpty() -> { listOfNotNull(action) }
            else -> actions ?: emptyList()
        }
    }

    // Falls back to the single tap action when no action list is set
    @SerialName("actions")
    var actions: List<Action>? = null
        get() = field ?: listOfNotNull(action)

    /**
     * Height counts as set if height, size or thickness is present, while width needs the width
     * value itself.
     */
    open fun hasHeight() = style().height != null || style().size != null || style().thickness != null
    open fun hasWidth() = style().width != null
    fun hasAction(vararg actions: ActionType): Boolean = actionTypes().intersect(actions.toSet()).isNotEmpty()

    /**
     * Only the first action type is compared, and a component with no actions gives false.
     */
    fun hasMainAction(vararg actions: ActionType): Boolean =
        actionTypes().firstOrNull()?.let { it in actions } ?: false

    fun actionTypes(): List<ActionType> = actions?.mapNotNull { it.type } ?: emptyList()

    @SerialName("expand_to_fill")
    var expandToFill: Boolean? = null
}
