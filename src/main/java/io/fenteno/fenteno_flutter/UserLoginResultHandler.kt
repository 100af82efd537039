package io.fenteno.fenteno_flutter

import zk.k_2

/**
 * UserLoginResultHandler forwards the result of a user login to the flutter result callback
 * @property result is an instance of flutter result callback
 */
internal class UserLoginResultHandler(private val result: k_2.d_2) : (Boolean) -> Unit {

    /**
     * Passes the boolean reported by the login on to the flutter result
     */
    override fun invoke(hasPurchased: Boolean) {
        // The boolean is handed on unchanged, with no mapping and no default.
        result.a(hasPurchased)
    }
}
