/*
 * Public types describing how a paywall is requested, what it holds and which actions it reports.
 * PLYPresentationViewProperties can cross a Parcel, but only its identifiers and the close-button
 * flag travel. The action, parameter and info types carry what the action listener receives, and
 * PLYPresentation is the form PLYEventManager uses for event context.
 */
package io.fenteno.ext

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import io.fenteno.models.PLYPlan

/**
 * How a paywall is asked for. The callbacks are not parcelled: they stay with the instance.
 */
data class PLYPresentationViewProperties(
    val presentationId: String? = null,
    val placementId: String? = null,
    val contentId: String? = null,
    val planId: String? = null,
    val productId: String? = null,
    val cachedPresentationId: String? = null,
    val displayCloseButton: Boolean = true,
    val onLoaded: ((Boolean) -> Unit)? = null,
    val onClose: (() -> Unit)? = null
) : Parcelable {

    /**
     * Fields are written in a fixed order that createFromParcel reads back, so both sides must
     * change together. onLoaded and onClose are not written, so a recreated instance has them
     * null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        listOf(presentationId, placementId, contentId, planId, productId, cachedPresentationId).forEach { dest.writeString(it) }
        dest.writeInt(if (displayCloseButton) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Named CREATOR so that Android finds the static CREATOR field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<PLYPresentationViewProperties> {
        /**
         * A null id written with writeString reads back as null, so absent ids survive the round
         * trip.
         */
        override fun createFromParcel(parcel: Parcel) = PLYPresentationViewProperties(
            parcel.readString(), parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt() == 1
        )

        /**
         * Lets Parcel build typed arrays of these objects.
         */
        override fun newArray(size: Int): Array<PLYPresentationViewProperties?> = arrayOfNulls(size)
    }
}

enum class PLYPresentationType {
    NORMAL, CLIENT
}

enum class PLYPresentationDisplayMode {
    DEFAULT
}

enum class PLYProductViewResult {
    PURCHASED, CANCELLED, RESTORED
}

enum class PLYPresentationAction(val value: String) {
    CLOSE("close"),
    LOGIN("login"),
    NAVIGATE("navigate"),
    PURCHASE("purchase"),
    RESTORE("restore"),
    OPEN_PLACEMENT("open_placement"),
    OPEN_PRESENTATION("open_presentation"),
    PROMO_CODE("promo_code")
}

/**
 * A presentation as the app sees it, for the app's own paywalls and for the interceptor.
 */
data class PLYPresentation(
    val id: String? = null,
    val placementId: String? = null,
    val audienceId: String? = null,
    val abTestId: String? = null,
    val abTestVariantId: String? = null,
    val type: PLYPresentationType = PLYPresentationType.NORMAL,
    val plans: List<PLYPlan> = emptyList()
)

data class PLYPresentationActionParameters(
    val url: Uri? = null,
    val title: String? = null,
    val plan: PLYPlan? = null,
    val presentation: String? = null,
    val placement: String? = null,
    val closeAll: Boolean = false
)

data class PLYPresentationInfo(
    val activity: Activity? = null,
    val contentId: String? = null,
    val id: String? = null,
    val placementId: String? = null,
    val audienceId: String? = null,
    val abTestId: String? = null,
    val abTestVariantId: String? = null
)
