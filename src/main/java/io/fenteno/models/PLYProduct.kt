/*
 * A backend product and its plans; getPresentation finds one by vendorId when given a productId.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PLYProduct(
    val id: String,
    @SerialName("vendor_id")
    val vendorId: String,
    val name: String? = null,
    val plans: List<PLYPlan> = emptyList()
)
