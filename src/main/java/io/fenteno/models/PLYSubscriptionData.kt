/*
 * Pairs a backend subscription with its plan and product, and derives whether it is still active
 * and a localized renewal date.
 */
package io.fenteno.models

import android.content.Context
import androidx.core.os.ConfigurationCompat
import io.fenteno.billing.StoreType
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

data class PLYSubscriptionData(
    val plan: PLYPlan,
    val product: PLYProduct,
    val data: PLYSubscription
) {
    /** It has not expired. */
    val isActive get() = (data.expiresAt ?: Long.MAX_VALUE) > System.currentTimeMillis()
}

/**
 * A subscription of the user as the backend keeps it; dates are epoch milliseconds.
 */
@Serializable
data class PLYSubscription(
    @SerialName("plan_vendor_id")
    val planVendorId: String,
    @SerialName("store")
    val storeType: StoreType,
    @SerialName("purchased_at")
    val purchasedAt: Long,
    @SerialName("expires_at")
    val expiresAt: Long? = null,
    @SerialName("is_auto_renew")
    val isAutoRenew: Boolean = true
) {
    /**
     * Null without an expiry; otherwise the long date style of the first configured locale,
     * falling back to the default locale.
     */
    fun getFormattedRenewalDate(context: Context): String? =
        expiresAt?.let { DateFormat.getDateInstance(DateFormat.LONG, ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.getDefault()).format(Date(it)) }
}
