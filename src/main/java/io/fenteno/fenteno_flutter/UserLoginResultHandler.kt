package io.fenteno.fenteno_flutter

import io.flutter.plugin.common.MethodChannel

/**
 * UserLoginResultHandler forwards the result of a user login to the flutter result callback
 * @property result is an instance of flutter result callback
 */
internal class UserLoginResultHandler(private val result: MethodChannel.Result) : (Boolean) -> Unit {

    /**
     * Passes the boolean reported by the login on to the flutter result
     */
    override fun invoke(hasPurchased: Boolean) {
        // The boolean is handed on unchanged, with no mapping and no default.
        result.success(hasPurchased)
    }
}
