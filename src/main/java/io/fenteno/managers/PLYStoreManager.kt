/*
 * Central point for purchases. It holds the available stores, whose first entry fixes the store
 * type and the promo code page. It holds the handlers of the current purchase, which are called on
 * the main thread. It publishes the purchase state to a StateFlow, a LiveData and the app's
 * listener at once.
 */
package io.fenteno.managers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.fenteno.billing.Store
import io.fenteno.billing.StoreType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

internal object PLYStoreManager {
    val availableStores: MutableList<Store> = mutableListOf()
    var contentId: String? = null

    // One handler of each kind: a later purchase or restore replaces them
    private var resultHandler: ((PLYPlan) -> Unit)? = null
    private var errorHandler: ((PLYError) -> Unit)? = null

    private val mutableState = MutableStateFlow<State>(State.Empty)
    val purchaseState: StateFlow<State> = mutableState.asStateFlow()
    private val mutableLiveData = MutableLiveData<State>(State.Empty)
    val purchaseStateLiveData: LiveData<State> = mutableLiveData

    /**
     * With no store registered yet, GOOGLE_PLAY is assumed.
     */
    val storeType: StoreType
        get() = availableStores.firstOrNull()?.storeType ?: StoreType.GOOGLE_PLAY

    val promoCodeUrl: String
        get() = when (storeType) {
            StoreType.GOOGLE_PLAY -> "https://play.google.com/redeem"
            StoreType.APP_STORE -> "https://apps.apple.com/redeem"
            StoreType.AMAZON -> "https://www.amazon.com/gc/redeem"
        }

    fun setPurchaseResultHandler(handler: ((PLYPlan) -> Unit)?) {
        resultHandler = handler
    }

    fun setPurchaseErrorHandler(handler: ((PLYError) -> Unit)?) {
        errorHandler = handler
    }

    /**
     * Switches to the main thread; without a handler nothing happens.
     */
    suspend fun notifySuccess(plan: PLYPlan) = withContext(Dispatchers.Main) { resultHandler?.invoke(plan) }

    suspend fun notifyError(error: PLYError) = withContext(Dispatchers.Main) { errorHandler?.invoke(error) }

    fun updateState(state: State) {
        // The StateFlow takes the value at once and skips it when it equals the current one.
        // postValue delivers on the main thread later, and several posts before then deliver only
        // the last. The listener runs on the caller's thread.
        mutableState.value = state
        mutableLiveData.postValue(state)
        Fenteno.purchaseListener?.onPurchaseStateChanged(state)
    }

    fun readyToPurchase() = updateState(State.Empty)
}
