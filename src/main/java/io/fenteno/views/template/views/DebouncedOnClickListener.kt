/*
 * Wraps a click action so clicks within debounceDuration milliseconds of the last accepted click
 * are dropped.
 */
package io.fenteno.views.template.views

import android.os.SystemClock
import android.view.View

internal class DebouncedOnClickListener(
    private val debounceDuration: Long,
    private val clickAction: (View) -> Unit
) : View.OnClickListener {
    private var lastClickTime:Long = 0

    override fun onClick(v: View) {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // Dropped taps leave lastClickTime unchanged, so they never extend the window.
        if (elapsedRealtime - lastClickTime < debounceDuration) {
            return
        } else {
            lastClickTime = elapsedRealtime
        }

        clickAction(v)
    }
}
