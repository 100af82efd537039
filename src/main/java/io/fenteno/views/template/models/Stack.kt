/*
 * Sealed, serializable base for stack components, each a parent component.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.Serializable

@Serializable
internal sealed class Stack : ParentComponent()
