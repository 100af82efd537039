/*
 * Alert variants for purchase and restoration outcomes. Each fixes its title, content and button
 * string resources; an error message or a formatted date overrides the content.
 */
package io.fenteno.ext

import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError

/**
 * An alert the paywall shows, or hands to the UIListener: string resources for title, content and
 * button, and a content message that replaces the content resource when set.
 */
sealed class PLYAlertMessage(
    val titleKey: Int,
    val contentKey: Int,
    val buttonKey: Int = R.string.ply_alert_ok,
    val contentMessage: String? = null
) {
    /**
     * When the error or its message is null, contentMessage is null and the content resource is
     * used.
     */
    class InAppError(val error: PLYError?) :
        PLYAlertMessage(R.string.ply_alert_error_title, R.string.ply_alert_error_content, contentMessage = error?.message)

    object InAppSuccess : PLYAlertMessage(R.string.ply_alert_success_title, R.string.ply_alert_success_content)

    object InAppSuccessUnauthentified :
        PLYAlertMessage(R.string.ply_alert_success_title, R.string.ply_alert_success_unauthentified_content)

    /**
     * Formats the date into a string resource at construction, so PLYManager.context must already
     * be set; a null date leaves contentMessage null.
     */
    class InAppOptionChangedSuccess(val date: String?) : PLYAlertMessage(
        R.string.ply_alert_success_title,
        R.string.ply_alert_option_changed_content,
        contentMessage = date?.let { String.format(PLYManager.context.plyString(R.string.ply_alert_option_changed_date_content), it) }
    )

    /**
     * Reuses the generic error content resource under a restoration title.
     */
    class InAppRestorationError(val error: PLYError?) :
        PLYAlertMessage(R.string.ply_alert_restoration_error_title, R.string.ply_alert_error_content, contentMessage = error?.message)

    object InAppRestorationSuccess :
        PLYAlertMessage(R.string.ply_alert_success_title, R.string.ply_alert_restoration_success_content)
}
