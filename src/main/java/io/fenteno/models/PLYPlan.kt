/*
 * One purchasable plan: the backend sets the ids and type, and getProducts fills the price fields
 * in place from the store product whose id equals store_product_id.
 */
package io.fenteno.models

import io.fenteno.ext.DistributionType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan from the backend. The price fields are filled from the store product.
 */
@Serializable
data class PLYPlan(
    val id: String,
    @SerialName("vendor_id")
    val vendorId: String,
    val name: String? = null,
    @SerialName("store_product_id")
    val store_product_id: String? = null,
    val type: DistributionType = DistributionType.UNKNOWN,
    var price: String? = null,
    var currency: String? = null,
    var priceAmountMicros: Long? = null,
    var period: String? = null,
    var introPrice: String? = null,
    var introPeriod: String? = null
) {
    /**
     * True only when the store gave an intro price.
     */
    fun hasIntroOffer(): Boolean = introPrice != null
}
