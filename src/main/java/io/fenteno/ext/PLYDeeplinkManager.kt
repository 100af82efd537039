/*
 * Holds at most one deeplinked paywall request and opens it as a PLYActivity once the SDK can show
 * it. PLYManager.configure calls openDeepLinks after initialization, so a link handled early is
 * kept until then.
 */
package io.fenteno.ext

import android.content.Intent
import android.net.Uri
import io.fenteno.managers.PLYManager
import io.fenteno.views.PLYActivity

/**
 * SDK deeplinks: any scheme, host "ply", path /presentations/{id} or /placements/{id}. The last one
 * handled waits until the SDK is initialized and ready to purchase.
 */
internal object PLYDeeplinkManager {
    private var pending: PLYActivity.Properties? = null

    fun handle(uri: Uri): Boolean {
        val segments = uri.pathSegments
        // For example, a link with host ply and path /placements/home passes. A third path segment
        // or another host returns false without touching pending, and so does an unknown first
        // segment.
        if (uri.host != "ply" || segments.size != 2) return false
        pending = when (segments[0]) {
            "presentations" -> PLYActivity.Properties(presentationId = segments[1])
            "placements" -> PLYActivity.Properties(placementId = segments[1])
            else -> return false
        }
        openDeepLinks()
        return true
    }

    fun openDeepLinks() {
        val properties = pending ?: return
        if (!Fenteno.isReadyToPurchase || !PLYManager.isInitialized) return
        pending = null
        val context = PLYManager.context
        // NEW_TASK is needed because the application context, not an Activity, starts the screen.
        context.startActivity(PLYActivity.newIntent(context, properties).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
