/*
 * Defines the contract each billing backend fulfils and the plain values it returns: products with
 * display price, currency and micros, and purchases with token and time. StoreType serializes to
 * its SerialName, which is how PLYManager sends it with receipts.
 */
package io.fenteno.billing

import android.app.Activity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An app store as the SDK sees it (Google Play billing in an app). The app hands its stores to
 * Fenteno.Builder.stores.
 */
interface Store {
    /**
     * Used to match purchases and subscriptions to the store they came from; PLYManager compares
     * it when detecting plan changes.
     */
    val storeType: StoreType

    /**
     * The store products of these ids with their prices; ids the store lacks are left out.
     */
    suspend fun products(storeProductIds: List<String>): List<StoreProduct>

    /**
     * Buys a store product. Throws a PLYError when no payment was made.
     */
    suspend fun purchase(activity: Activity, storeProductId: String): StorePurchase

    /**
     * The purchases the user holds in this store.
     */
    suspend fun purchases(): List<StorePurchase>
}

@Serializable
enum class StoreType(val displayName: String) {
    @SerialName("google_play") GOOGLE_PLAY("Google Play"),
    @SerialName("app_store") APP_STORE("App Store"),
    @SerialName("amazon") AMAZON("Amazon Appstore")
}

data class StoreProduct(
    val storeProductId: String,
    val price: String,
    val currency: String,
    val priceAmountMicros: Long,
    val period: String? = null,
    val introPrice: String? = null,
    val introPeriod: String? = null
)

/**
 * purchaseTime is sent as purchased_at when the purchase is validated.
 */
data class StorePurchase(
    val storeProductId: String,
    val purchaseToken: String,
    val purchaseTime: Long
)
