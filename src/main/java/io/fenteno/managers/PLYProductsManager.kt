/*
 * Loads the app's products from the backend, fills each plan's price fields from the matching
 * products of the available stores, and keeps the products in storage. It also records the default
 * presentation id that PLYPresentationManager falls back to.
 */
package io.fenteno.managers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import io.fenteno.models.PLYProduct

@Serializable
private class AppResponse(
    val products: List<PLYProduct> = emptyList(),
    @SerialName("default_presentation_vendor_id")
    val defaultPresentationVendorId: String? = null
)

internal object PLYProductsManager {

    /**
     * True once at least one plan got a price, which getProducts sets only when a store product
     * matched.
     */
    fun hasStoreProducts(): Boolean = PLYManager.storage.products.any { product -> product.plans.any { it.price != null } }

    /**
     * GET /app, then the prices of every store copied into the plans; the products are kept in storage.
     */
    suspend fun getProducts(): List<PLYProduct> {
        val app = PLYManager.api.get("/app", AppResponse.serializer())
        // Overwritten on every call, also with null.
        PLYPresentationManager.defaultPresentationId = app.defaultPresentationVendorId
        val plans = app.products.flatMap { it.plans }
        val ids = plans.mapNotNull { it.store_product_id }
        val storeProducts = PLYStoreManager.availableStores.flatMap { it.products(ids) }
        // Plans are changed in place, so the prices show in the app.products stored below. A plan
        // whose store_product_id matches no store product keeps null prices.
        plans.forEach { plan ->
            storeProducts.firstOrNull { it.storeProductId == plan.store_product_id }?.let {
                plan.price = it.price
                plan.currency = it.currency
                plan.priceAmountMicros = it.priceAmountMicros
                plan.period = it.period
                plan.introPrice = it.introPrice
                plan.introPeriod = it.introPeriod
            }
        }
        PLYManager.storage.products = app.products
        return app.products
    }
}
