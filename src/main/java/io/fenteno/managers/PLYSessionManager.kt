/*
 * Shares one mutable session timestamp across the SDK's code.
 */
package io.fenteno.managers

import java.util.Date

internal object PLYSessionManager {
    // When the first paywall of the session was displayed
    var displayedStartedAt: Date? = null
}
