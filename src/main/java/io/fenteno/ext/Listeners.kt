/*
 * Callback interfaces the app implements to hear of SDK events, alerts, purchase state changes and
 * paywall actions. They also deliver the results of asynchronous product, plan and subscription
 * queries, each as either a success value or the failure's throwable.
 */
package io.fenteno.ext

import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData

interface EventListener {
    fun onEvent(event: PLYEvent)
}

interface UIListener {
    fun onAlert(alert: PLYAlertMessage)
}

interface PurchaseListener {
    fun onPurchaseStateChanged(state: State)
}

interface PLYPaywallActionListener {
    fun onAction(
        info: PLYPresentationInfo?,
        action: PLYPresentationAction,
        parameters: PLYPresentationActionParameters,
        proceed: (Boolean) -> Unit
    )
}

interface ProductsListener {
    fun onSuccess(products: List<PLYProduct>)
    fun onFailure(throwable: Throwable)
}

interface ProductListener {
    fun onSuccess(product: PLYProduct?)
    fun onFailure(throwable: Throwable)
}

interface PlanListener {
    fun onSuccess(plan: PLYPlan?)
    fun onFailure(throwable: Throwable)
}

interface SubscriptionsListener {
    fun onSuccess(list: List<PLYSubscriptionData>)
    fun onFailure(throwable: Throwable)
}
