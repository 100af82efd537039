/*
 * Every error the SDK reports is a subtype of one sealed Exception, so a when over PLYError can be
 * exhaustive. Fixed errors are objects. Unknown wraps a cause and takes its message, and
 * Application carries the server's message or an HTTP status line.
 */
package io.fenteno.models

/**
 * Errors of the SDK. Those without data are single objects, so they compare with ==.
 */
sealed class PLYError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    object Configuration : PLYError("Fenteno is not configured for this call in its running mode")
    class Unknown(e: Throwable?) : PLYError(e?.message ?: "Unknown error", e)
    object ProductNotFound : PLYError("Product not found")
    object StoreProductNotAvailable : PLYError("The product is not available in the store")
    object PaymentCancelled : PLYError("The payment did not go through")
    object CloudServiceNetworkConnectionFailed : PLYError("The store could not be reached")
    object CloudServicePermissionDenied : PLYError("The store denied the request")
    object CloudServiceRevoked : PLYError("The store access was revoked")
    class ValidationFailed : PLYError() {
        override var message: String? = "The purchase could not be validated"
    }
    object AlreadyPremium : PLYError("You already own this plan")
    object NoProductsToRestore : PLYError("No purchases to restore")
    class Application(message: String) : PLYError(message)
}
