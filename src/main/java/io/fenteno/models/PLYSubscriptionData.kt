package io.fenteno.models

import android.content.Context
import io.fenteno.billing.StoreType
import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

data class PLYSubscriptionData(
    val plan: PLYPlan,
    val product: PLYProduct,
    val data: PLYSubscription
)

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
    fun getFormattedRenewalDate(context: Context): String? =
        expiresAt?.let { DateFormat.getDateInstance(DateFormat.LONG, context.resources.configuration.locales[0]).format(Date(it)) }
}
