/*
 * Holds a highlight's start and end integers; both keys must be present when decoding.
 */
package io.fenteno.views.template.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HighlightRange(
    @SerialName("start")
    val start: Int,
    @SerialName("end")
    val end: Int
)
