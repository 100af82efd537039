package io.fenteno.models

import io.fenteno.ext.PLYPresentationType
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A presentation as the backend describes it, with its component tree.
 */
@Serializable
data class PLYInternalPresentation(
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("placement_vendor_id")
    val placementVendorId: String? = null,
    @SerialName("audience_vendor_id")
    val audienceVendorId: String? = null,
    @SerialName("ab_test_vendor_id")
    val abTestVendorId: String? = null,
    @SerialName("ab_test_variant_vendor_id")
    val abTestVariantVendorId: String? = null,
    val type: PLYPresentationType = PLYPresentationType.NORMAL,
    val root: Component = Frame(),
    @SerialName("background_color")
    val backgroundColor: String? = null,
    @SerialName("close_button_color")
    val closeButtonColor: String? = null,
    @SerialName("is_close_button_visible")
    val isCloseButtonVisible: Boolean = false,
    @SerialName("default_plan_vendor_id")
    val defaultPlanVendorId: String? = null,
    @SerialName("default_presentation_vendor_id")
    val defaultPresentationVendorId: String? = null,
    val preview: Boolean = false
)
