// Stand-in for an app store (Google Play billing): products from stubs/store/products.json, paid only after payNextPurchase().
package stubs.store

import android.app.Activity
import io.fenteno.billing.Store
import io.fenteno.billing.StoreProduct
import io.fenteno.billing.StorePurchase
import io.fenteno.billing.StoreType
import io.fenteno.models.PLYError
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class StandInStore(override val storeType: StoreType = StoreType.GOOGLE_PLAY, file: String = "stubs/store/products.json") : Store {
    private val products = Json.parseToJsonElement(File(file).readText()).jsonArray.map { element ->
        val product = element.jsonObject
        fun text(key: String) = product[key]?.jsonPrimitive?.contentOrNull
        StoreProduct(text("store_product_id")!!, text("price")!!, text("currency")!!,
            product["price_amount_micros"]!!.jsonPrimitive.long, text("period"), text("intro_price"), text("intro_period"))
    }.associateBy { it.storeProductId }
    private val purchases = mutableListOf<StorePurchase>()
    private var payNext = false

    /**
     * The next purchase goes through (once); every other one is cancelled.
     */
    @Synchronized
    fun payNextPurchase() {
        payNext = true
    }

    override suspend fun products(storeProductIds: List<String>): List<StoreProduct> = storeProductIds.mapNotNull { products[it] }

    /**
     * The activity is ignored and no purchase screen is shown, whereas Google Play billing runs
     * its purchase flow over the given activity; here the outcome rests only on payNextPurchase.
     */
    override suspend fun purchase(activity: Activity, storeProductId: String): StorePurchase = synchronized(this) {
        if (storeProductId !in products) throw PLYError.StoreProductNotAvailable
        if (!payNext) throw PLYError.PaymentCancelled
        payNext = false
        StorePurchase(storeProductId, "token-${UUID.randomUUID()}", System.currentTimeMillis()).also { purchases += it }
    }

    override suspend fun purchases(): List<StorePurchase> = synchronized(this) { purchases.toList() }
}
