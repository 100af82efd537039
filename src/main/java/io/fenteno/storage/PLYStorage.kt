/*
 * Device storage for the user ids, plus the loaded products and subscriptions, which are kept only
 * in memory.
 */
package io.fenteno.storage

import android.content.Context
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData
import java.util.UUID

/**
 * The user ids live in the "fenteno" SharedPreferences; products and subscriptions in memory.
 */
internal class PLYStorage(context: Context) {
    private val prefs = context.getSharedPreferences("fenteno", Context.MODE_PRIVATE)

    /**
     * Created once and saved, so it stays the same across launches as long as the preferences are
     * kept.
     */
    val anonymousUserId: String = prefs.getString("anonymous_user_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("anonymous_user_id", it).apply() }

    // A null id removes the key
    var vendorUserId: String?
        get() = prefs.getString("vendor_user_id", null)
        set(value) = prefs.edit().putString("vendor_user_id", value).apply()

    /**
     * Set by getProducts; empty until then and after a process restart.
     */
    var products: List<PLYProduct> = emptyList()

    var subscriptions: List<PLYSubscriptionData> = emptyList()
}
