/*
 * Switches the user and reports, through the callback on the main thread, whether that user has
 * any subscription.
 */
package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object PLYUserManager {

    /**
     * Login (an id) or logout (null): the subscriptions of that user are fetched, then the callback
     * tells on the main thread whether one is active (false on failure).
     */
    fun resetUser(userId: String?, callback: ((Boolean) -> Unit)?) {
        // Stored before the request so its header carries the new id, or no id after logout.
        PLYManager.storage.vendorUserId = userId
        fentenoScope.launch {
            val active = try {
                PLYManager.getUserSubscriptions().isNotEmpty()
            } catch (e: PLYError) {
                PLYLogger.e("Unable to refresh the subscriptions of the user", e)
                false
            }
            withContext(Dispatchers.Main) { callback?.invoke(active) }
        }
    }
}
