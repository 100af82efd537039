/*
 * Resolves the backend base URL. It is read again on every access, so a property set later still
 * takes effect.
 */
package io.fenteno.ext

/**
 * The backend address; the system property fenteno.api.url points the SDK at another server.
 */
enum class PLYAPIEnvironment(private val defaultUrl: String) {
    Production("https://api.fenteno.io/v1");

    val url: String
        get() = System.getProperty("fenteno.api.url") ?: defaultUrl
}
