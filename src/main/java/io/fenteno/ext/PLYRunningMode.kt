/*
 * Each mode's capabilities are answered by three checks the SDK consults before validating
 * transactions, observing them or showing paywalls.
 */
package io.fenteno.ext

/**
 * Full: paywalls and transactions. PaywallOnly: paywalls are shown, the app handles transactions.
 * TransactionOnly: the SDK validates transactions and shows no paywall. Observer: the SDK only
 * observes the app's transactions.
 */
sealed class PLYRunningMode(val name: String) {
    object Full : PLYRunningMode("full")
    object PaywallOnly : PLYRunningMode("paywallOnly")
    object TransactionOnly : PLYRunningMode("transactionOnly")
    object Observer : PLYRunningMode("observer")

    fun checkCanValidateTransaction(): Boolean = this == Full || this == TransactionOnly

    fun checkCanObserveTransaction(): Boolean = this != PaywallOnly

    /**
     * Only this check logs, putting reason into the error; in Observer mode it logs "You cannot
     * display paywalls in observer mode. Use full or paywallOnly mode."
     */
    fun checkCanDisplayPaywall(reason: String = "display paywalls"): Boolean {
        val can = this == Full || this == PaywallOnly
        if (!can) PLYLogger.e("You cannot $reason in $name mode. Use full or paywallOnly mode.")
        return can
    }
}
