/*
 * Sends the SDK's HTTP requests to the backend and returns the answer as text or as a decoded
 * model. Every request runs on the IO dispatcher and carries the API key, SDK version, app
 * technology, user ids and language as headers. Failures become PLYError. decode and toJsonElement
 * are the shared JSON helpers for answers, request bodies and event properties.
 */
package io.fenteno.network

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAPIEnvironment
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYEventPropertyCarousel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The backend client. The address is read from the environment on each request.
 */
internal class PLYApi(private val environment: PLYAPIEnvironment) {

    suspend fun get(path: String): String = request("GET", path, null)

    /**
     * Network and HTTP errors come from the inner get, before any decoding.
     */
    suspend fun <T> get(path: String, deserializer: DeserializationStrategy<T>): T = decode(deserializer, get(path))

    /**
     * Values go through toJsonElement, so a Date in the map is sent as an ISO-8601 string.
     */
    suspend fun post(path: String, body: Map<String, Any?>): String = request("POST", path, body.toJsonElement().toString())

    /**
     * A non-2xx answer becomes PLYError.Application with the server's "error", an IOException PLYError.Unknown.
     */
    private suspend fun request(method: String, path: String, body: String?): String = withContext(Dispatchers.IO) {
        try {
            // The path is appended as is, so it must start with "/".
            val connection = URL(environment.url + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Sent even when no key is set, as an empty value.
            connection.setRequestProperty("X-Api-Key", Fenteno.apiKey.orEmpty())
            connection.setRequestProperty("X-Sdk-Version", Fenteno.sdkVersion)
            connection.setRequestProperty("X-App-Technology", Fenteno.appTechnology.name)
            connection.setRequestProperty("X-Anonymous-User-Id", PLYManager.storage.anonymousUserId)
            // Only a logged-in user adds this header.
            PLYManager.storage.vendorUserId?.let { connection.setRequestProperty("X-Vendor-User-Id", it) }
            connection.setRequestProperty("Accept-Language", Fenteno.language.toLanguageTag())
            if (body != null) {
                // Content-Type is set before the body is written, since writing starts the
                // request.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading the code sends the request and waits for the answer.
            val code = connection.responseCode
            val ok = code in 200..299
            // errorStream can be null, which gives an empty text.
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            connection.disconnect()
            if (!ok) {
                // Takes "error" from a JSON body, so {"error":"Invalid key"} gives "Invalid key".
                // Any other body gives the fallback, such as "HTTP 404 on GET /app".
                val message = runCatching { PLYPresentationManager.json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                throw PLYError.Application(message ?: "HTTP $code on $method $path")
            }
            text
        } catch (e: IOException) {
            throw PLYError.Unknown(e)
        }
    }
}

/**
 * Decodes with PLYPresentationManager.json; a body that does not fit becomes PLYError.Unknown.
 */
internal fun <T> decode(deserializer: DeserializationStrategy<T>, text: String): T = try {
    // kotlinx's SerializationException is an IllegalArgumentException, so both malformed JSON and
    // missing required fields are caught here.
    PLYPresentationManager.json.decodeFromString(deserializer, text)
} catch (e: IllegalArgumentException) {
    throw PLYError.Unknown(e)
}

/**
 * A new formatter is made per call, as SimpleDateFormat is not thread-safe; the output is always
 * UTC with a literal Z.
 */
private fun isoDate(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

/**
 * Values of request bodies and event properties as JSON; dates as ISO-8601 strings.
 */
internal fun Any?.toJsonElement(): JsonElement = when (this) {
    // JsonElement is tested before Map and Iterable, so a JsonObject or JsonArray passes through
    // unchanged. A Map key becomes its toString, and any type not listed becomes its string form.
    null -> JsonNull
    is JsonElement -> this
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Date -> JsonPrimitive(isoDate(this))
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJsonElement() })
    is Iterable<*> -> JsonArray(map { it.toJsonElement() })
    is PLYEventPropertyCarousel -> PLYPresentationManager.json.encodeToJsonElement(PLYEventPropertyCarousel.serializer(), this)
    else -> JsonPrimitive(toString()) // String, and Instant whose toString is ISO-8601
}
