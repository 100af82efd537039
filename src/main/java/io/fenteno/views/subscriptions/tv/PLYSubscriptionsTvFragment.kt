/*
 * The TV subscriptions screen: takesFocus makes every row focusable and gives the cancel button
 * focus.
 */
package io.fenteno.views.subscriptions.tv

import io.fenteno.views.PLYPurchaseFragment

class PLYSubscriptionsTvFragment : PLYPurchaseFragment() {
    override val takesFocus = true
}
