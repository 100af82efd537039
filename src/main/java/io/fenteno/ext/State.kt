/*
 * Every state a purchase, restore or synchronization passes through, as published through
 * PLYStoreManager.updateState. Restore states carry the silent flag that was given to
 * restorePurchases.
 */
package io.fenteno.ext

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

sealed class State {
    object Empty : State()
    object ValidatePurchase : State()
    class PurchaseComplete(val plan: PLYPlan) : State()
    /**
     * PLYManager reports a plan change this way, because the change starts at renewal.
     */
    class PurchaseDeferred(val planVendorId: String?) : State()
    class PurchaseFailed(val error: PLYError) : State()
    class RestorationFailed(val error: PLYError, val isSilent: Boolean) : State()
    class RestorationComplete(val plan: PLYPlan?, val isSilent: Boolean) : State()
    class RestorationNoProducts(val isSilent: Boolean) : State()
    class Error(val error: PLYError?) : State()
    class ConsumedError(val message: String?) : State()
    object AlreadyPurchased : State()
    object Disconnected : State()
    object RestoreStarted : State()
    object NotAvailable : State()
    class RestorePurchases(val isSilent: Boolean) : State()
    object Setup : State()
    /**
     * count is the number of store purchases found, and it can be zero.
     */
    class SynchronizePurchases(val count: Int) : State()
}
