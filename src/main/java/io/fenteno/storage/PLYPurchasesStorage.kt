/*
 * Lists the plans the user has bought in the stores, or throws Configuration before the SDK is
 * configured.
 */
package io.fenteno.storage

import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

internal object PLYPurchasesStorage {

    /**
     * The plans of the purchases all stores hold; purchases of unknown store products are left out.
     */
    suspend fun purchasesAsync(): List<PLYPlan> {
        if (!PLYManager.isConfigured().first) throw PLYError.Configuration
        return PLYManager.storePurchases().mapNotNull { PLYManager.planForStoreProduct(it.second.storeProductId) }
    }
}
