/*
 * The subscriptions screen with PLYPurchaseFragment's defaults, so no row takes focus.
 */
package io.fenteno.views.subscriptions

import io.fenteno.views.PLYPurchaseFragment

class PLYSubscriptionsFragment : PLYPurchaseFragment()
