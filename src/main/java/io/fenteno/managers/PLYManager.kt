/*
 * Central singleton holding the application context, storage, API client and image loader. It runs
 * configuration, purchases, restores and synchronization on fentenoScope. Each store purchase is
 * validated with a POST to /receipts; the outcome is then published through PLYStoreManager's
 * state and handlers, and the user's subscriptions are refreshed into storage. Fire-and-forget
 * POSTs go through one unlimited channel drained by a single coroutine. context must be set before
 * storage or the image loader is first used.
 */
package io.fenteno.managers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import coil.ImageLoader
import io.fenteno.billing.StorePurchase
import io.fenteno.billing.StoreType
import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscription
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.network.PLYApi
import io.fenteno.storage.PLYStorage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

@SuppressLint("StaticFieldLeak")
internal object PLYManager {
    // The application context
    lateinit var context: Context
    /**
     * Set only by a successful configure and cleared by close; deeplinks wait for it.
     */
    var isInitialized: Boolean = false

    val storage: PLYStorage by lazy { PLYStorage(context) }

    /**
     * Built from Fenteno.environment when this object initializes; resetNetwork rebuilds it from
     * the current environment.
     */
    var api = PLYApi(Fenteno.environment)
        private set

    val coilImageLoader: ImageLoader by lazy { ImageLoader.Builder(context).build() }

    fun resetNetwork() {
        api = PLYApi(Fenteno.environment)
    }

    /**
     * Reports the first missing piece, so a blank key gives "API key" even when no store exists
     * either.
     */
    fun isConfigured(): Pair<Boolean, String> = when {
        Fenteno.apiKey.isNullOrBlank() -> false to "API key"
        PLYStoreManager.availableStores.isEmpty() -> false to "Store"
        else -> true to ""
    }

    /**
     * Loads the products with their store prices, then reopens a pending deeplink. Any PLYError is
     * reported as initialized(false, error).
     */
    suspend fun configure(initialized: ((Boolean, PLYError?) -> Unit)? = null) {
        try {
            isConfigured().let { (configured, missing) ->
                if (!configured) throw PLYError.Application("SDK configuration failed : $missing not found")
            }
            // Products load before isInitialized is set, so a failed fetch leaves the SDK
            // uninitialized and skips the deeplink and the subscription refresh.
            PLYProductsManager.getProducts()
            isInitialized = true
            PLYDeeplinkManager.openDeepLinks()
            // refreshSubscriptions catches its own PLYError, so a failed subscription fetch still
            // reports initialized(true).
            refreshSubscriptions()
            initialized?.invoke(true, null)
        } catch (e: PLYError) {
            PLYLogger.e("Unable to configure Fenteno ${e.message}", e)
            initialized?.invoke(false, e)
        }
    }

    /**
     * Resets in-memory state and the stored products and subscriptions so that a later configure
     * starts afresh; the api client and outbox remain.
     */
    fun close() {
        isInitialized = false
        PLYStoreManager.availableStores.clear()
        PLYStoreManager.contentId = null
        PLYStoreManager.setPurchaseResultHandler(null)
        PLYStoreManager.setPurchaseErrorHandler(null)
        PLYPresentationManager.cachedPresentations.clear()
        PLYPresentationManager.propertiesLoaded = null
        PLYPresentationManager.sessionClosed()
        storage.products = emptyList()
        storage.subscriptions = emptyList()
    }

    fun purchase(activity: Activity, plan: PLYPlan) {
        fentenoScope.launch {
            try {
                // Only the first available store is used for purchases.
                val store = PLYStoreManager.availableStores.firstOrNull() ?: throw PLYError.Configuration
                // Another plan of a product the user subscribes to in this store is a plan change,
                // which starts at the renewal. The stored subscriptions are current: start, login,
                // every purchase and the paywall's own check fetch them.
                val product = productForPlan(plan)
                // For example, holding an active monthly plan of product P in this store and
                // buying P's yearly plan sets change. Buying the monthly plan again, or buying
                // another product, does not.
                val change = storage.subscriptions.any { it.isActive && it.product.id == product?.id && it.plan.vendorId != plan.vendorId && it.data.storeType == store.storeType }
                // A missing store_product_id throws StoreProductNotAvailable, which the catch maps
                // to PurchaseFailed; every other PLYError becomes State.Error.
                val purchase = store.purchase(activity, plan.store_product_id ?: throw PLYError.StoreProductNotAvailable)
                // Validation must succeed before any success state or event is published.
                validate(store.storeType, purchase, plan)
                if (change) {
                    // The paywall sends RECEIPT_VALIDATED for a deferred purchase
                    PLYStoreManager.updateState(State.PurchaseDeferred(plan.vendorId))
                } else {
                    PLYStoreManager.updateState(State.PurchaseComplete(plan))
                    PLYEventManager.newEvent(PLYEvent.ReceiptValidated(plan.vendorId))
                }
                Fenteno.mutableDataPurchase.postValue(plan)
                refreshSubscriptions()
                // Handlers fire after the refresh, so when the fetch succeeded,
                // storage.subscriptions already includes the new subscription.
                PLYStoreManager.notifySuccess(plan)
            } catch (e: PLYError) {
                PLYStoreManager.updateState(if (e == PLYError.StoreProductNotAvailable) State.PurchaseFailed(e) else State.Error(e))
                PLYStoreManager.notifyError(e)
            }
        }
    }

    fun restorePurchases(silent: Boolean) {
        fentenoScope.launch {
            // Published before any store call, so observers see the restore begin even when it
            // then fails.
            PLYStoreManager.updateState(State.RestorePurchases(silent))
            try {
                val purchases = storePurchases()
                if (purchases.isEmpty()) {
                    PLYStoreManager.updateState(State.RestorationNoProducts(silent))
                    PLYStoreManager.notifyError(PLYError.NoProductsToRestore)
                    return@launch
                }
                // Every purchase is validated in order, and the reported plan is the last one's.
                // For A, B and C it is C's plan, which is null when C's store product matches no
                // stored plan.
                val plan = purchases.map { (storeType, purchase) -> validate(storeType, purchase) }.last()
                refreshSubscriptions()
                PLYStoreManager.updateState(State.RestorationComplete(plan, silent))
                // A null plan still completes the restore but calls no success handler.
                plan?.let { PLYStoreManager.notifySuccess(it) }
            } catch (e: PLYError) {
                PLYStoreManager.updateState(State.RestorationFailed(e, silent))
                PLYStoreManager.notifyError(e)
            }
        }
    }

    fun synchronizePurchases() {
        fentenoScope.launch {
            try {
                val purchases = storePurchases()
                // A PLYError midway leaves earlier purchases validated and skips the rest; it is
                // only logged, and no state is published.
                purchases.forEach { (storeType, purchase) -> validate(storeType, purchase) }
                PLYStoreManager.updateState(State.SynchronizePurchases(purchases.size))
                refreshSubscriptions()
            } catch (e: PLYError) {
                PLYLogger.e("Unable to synchronize purchases", e)
            }
        }
    }

    /**
     * The subscriptions that have not expired.
     */
    suspend fun getUserSubscriptions(): List<PLYSubscriptionData> =
        getInternalUserSubscriptions().filter { it.isActive }

    /**
     * Every subscription of the user, joined with the stored products and kept in storage.
     */
    suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData> {
        // Loads products first when storage has none, because each subscription is matched to a
        // stored plan.
        if (storage.products.isEmpty()) PLYProductsManager.getProducts()
        val subscriptions = api.get("/subscriptions", ListSerializer(PLYSubscription.serializer()))
        // A subscription whose plan vendor id is in no stored product is dropped. A failed fetch
        // throws before storage is touched, so the previous list stays.
        return subscriptions.mapNotNull { subscription ->
            storage.products.firstNotNullOfOrNull { product ->
                product.plans.firstOrNull { it.vendorId == subscription.planVendorId }?.let { PLYSubscriptionData(it, product, subscription) }
            }
        }.also { storage.subscriptions = it }
    }

    /**
     * Returns the first product whose plans include this vendor id; the result is null while
     * products are not loaded.
     */
    fun productForPlan(plan: PLYPlan): PLYProduct? = storage.products.firstOrNull { product -> product.plans.any { it.vendorId == plan.vendorId } }

    /**
     * Searches the plans of all products in order, so with duplicate store product ids the first
     * plan found wins.
     */
    internal fun planForStoreProduct(storeProductId: String): PLYPlan? =
        storage.products.flatMap { it.plans }.firstOrNull { it.store_product_id == storeProductId }

    /**
     * The purchases every store holds, with the type of their store.
     */
    internal suspend fun storePurchases(): List<Pair<StoreType, StorePurchase>> =
        PLYStoreManager.availableStores.flatMap { store -> store.purchases().map { store.storeType to it } }

    /**
     * POSTs the purchase to the backend; returns the plan it was validated for.
     */
    private suspend fun validate(storeType: StoreType, purchase: StorePurchase, plan: PLYPlan? = planForStoreProduct(purchase.storeProductId)): PLYPlan? {
        // With the default plan, restores and syncs look the plan up by store product id, and
        // plan_vendor_id is null when none matches. store goes out as its SerialName, for example
        // google_play.
        api.post("/receipts", mapOf(
            "store" to PLYPresentationManager.json.encodeToJsonElement(StoreType.serializer(), storeType),
            "store_product_id" to purchase.storeProductId,
            "purchase_token" to purchase.purchaseToken,
            "purchased_at" to purchase.purchaseTime,
            "plan_vendor_id" to plan?.vendorId
        ))
        return plan
    }

    private suspend fun refreshSubscriptions() {
        // Catches PLYError so that a failed fetch after a purchase or restore never turns it into
        // an error.
        try {
            getInternalUserSubscriptions()
        } catch (e: PLYError) {
            PLYLogger.e("Unable to refresh subscriptions", e)
        }
    }

    // Bodies are POSTed one after another, in the order they were sent
    private val outbox = Channel<Pair<String, Map<String, Any?>>>(Channel.UNLIMITED).also { channel ->
        fentenoScope.launch {
            // A single consumer posts bodies one at a time in send order. A failed POST is logged
            // and the loop moves on to the next body without retrying.
            for ((path, body) in channel) {
                try {
                    api.post(path, body)
                } catch (e: PLYError) {
                    PLYLogger.e("Unable to send $path", e)
                }
            }
        }
    }

    /**
     * POSTs a body in the background; a failure is only logged.
     */
    internal fun send(path: String, body: Map<String, Any?>) {
        // With an unlimited buffer, trySend succeeds while the channel is open, and the caller
        // never waits.
        outbox.trySend(path to body)
    }
}
