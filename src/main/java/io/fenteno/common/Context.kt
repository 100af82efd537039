/*
 * Context helpers the SDK uses to read strings, tell TV from mobile, find the hosting Activity,
 * open PDFs and read screen height. fentenoScope runs background coroutines on Dispatchers.IO.
 */
package io.fenteno.common

import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The scope of the SDK's background work; one failure does not cancel the others.
 */
internal val fentenoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

internal fun Context.plyString(resId: Int): String = getString(resId)

/**
 * A missing UiModeManager service counts as not TV.
 */
internal fun Context.isTV(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

internal fun Context.getDeviceType(): String = if (isTV()) "TV" else "MOBILE"

/**
 * Unwraps ContextWrapper layers recursively until an Activity is found; an application context or
 * any other plain context gives null.
 */
internal fun Context.getActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}

/**
 * Opens the PDF in a viewer; a device without one only logs it.
 */
internal fun Context.openPDFUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf")
    // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
    // Android throws.
    if (getActivity() == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        PLYLogger.e("Unable to open $url", e)
    }
}

internal fun Context.getScreenHeight(): Int = resources.displayMetrics.heightPixels
