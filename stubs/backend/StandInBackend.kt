// Stand-in for the Fenteno backend: its HTTP API on 127.0.0.1, data from stubs/backend/data/, keeping what it is sent.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.Period
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Keeps what it is sent in memory. Users are keyed by X-Vendor-User-Id, else X-Anonymous-User-Id.
 * In presentations, "{base_url}" is replaced by the server's own URL (assets are served at /assets/{name}).
 */
class StandInBackend(private val dataDir: String = "stubs/backend/data") {
    var baseUrl = ""
        private set
    private val app = read("app.json")!!.jsonObject
    private val events = mutableListOf<JsonObject>()
    // purchase token -> (user, subscription)
    private val receipts = LinkedHashMap<String, Pair<String, JsonObject>>()
    private val attributes = HashMap<String, MutableMap<String, JsonElement>>()
    private val integrations = HashMap<String, MutableMap<String, JsonElement>>()
    private var server: HttpServer? = null

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun events(): List<JsonObject> = events.toList()

    @Synchronized
    fun subscriptions(user: String): List<JsonObject> = receipts.values.filter { it.first == user }.map { it.second }

    @Synchronized
    fun user(user: String): JsonObject = JsonObject(mapOf(
        "attributes" to JsonObject(attributes[user].orEmpty().toMap()),
        "integrations" to JsonObject(integrations[user].orEmpty().toMap())
    ))

    private fun read(name: String): JsonElement? =
        File(dataDir, name).takeIf { it.isFile }?.readText()?.replace("{base_url}", baseUrl)?.let(Json::parseToJsonElement)

    private fun error(message: String) = buildJsonObject { put("error", message) }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            400 to error(e.toString())
        }
        val bytes = if (body is ByteArray) body else body?.toString()?.toByteArray()
        if (body is JsonElement) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Pair<Int, Any?> {
        val path = ex.requestURI.path
        val get = ex.requestMethod == "GET"
        val id = path.substringAfterLast('/')
        // Assets are fetched by the image loader, which sends no API key.
        if (get && path.startsWith("/assets/")) {
            return File(dataDir, "assets/$id").takeIf { it.isFile }?.let { 200 to it.readBytes() } ?: (404 to error("Asset not found"))
        }
        val headers = ex.requestHeaders
        if (app["api_keys"]!!.jsonArray.none { it.jsonPrimitive.content == headers.getFirst("X-Api-Key") }) {
            return 401 to error("Unknown API key")
        }
        val userId = headers.getFirst("X-Vendor-User-Id") ?: headers.getFirst("X-Anonymous-User-Id") ?: ""
        val body by lazy { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
        return when {
            get && path == "/app" -> 200 to JsonObject(app.filterKeys { it == "products" || it == "default_presentation_vendor_id" })
            get && path.startsWith("/presentations/") -> read("presentations/$id.json")?.let { 200 to it } ?: (404 to error("Presentation not found"))
            get && path.startsWith("/placements/") -> {
                val presentation = app["placements"]?.jsonObject?.get(id)?.let { read("presentations/${it.jsonPrimitive.content}.json") }
                    ?: return 404 to error("Placement not found")
                200 to JsonObject(presentation.jsonObject + ("placement_vendor_id" to JsonPrimitive(id)))
            }
            get && path == "/events" -> 200 to JsonArray(events())
            get && path == "/subscriptions" -> 200 to JsonArray(subscriptions(userId))
            get && path == "/user" -> 200 to user(userId)
            get -> 404 to error("Not found")
            path == "/events" -> {
                events += body
                204 to null
            }
            path == "/receipts" -> receipt(userId, body)
            path == "/user/attributes" -> merge(attributes, userId, body)
            path == "/user/integrations" -> merge(integrations, userId, body)
            else -> 404 to error("Not found")
        }
    }

    private fun receipt(user: String, receipt: JsonObject): Pair<Int, JsonElement> {
        val planId = receipt["plan_vendor_id"]?.jsonPrimitive?.content
        val plan = app["products"]!!.jsonArray.flatMap { it.jsonObject["plans"]!!.jsonArray }
            .firstOrNull { it.jsonObject["vendor_id"]?.jsonPrimitive?.content == planId }
            ?.jsonObject ?: return 400 to error("Unknown plan $planId")
        val token = receipt["purchase_token"]!!.jsonPrimitive.content
        // The same token again keeps its first purchase time and one subscription, now the current user's.
        val purchasedAt = (receipts[token]?.second ?: receipt)["purchased_at"]?.jsonPrimitive?.long ?: System.currentTimeMillis()
        // Only plans with a billing period in app.json's "periods" expire and renew.
        val period = app["periods"]?.jsonObject?.get(planId!!)?.jsonPrimitive?.content
        val subscription = buildJsonObject {
            put("plan_vendor_id", planId)
            put("store", receipt["store"]!!)
            put("purchased_at", purchasedAt)
            period?.let {
                put("expires_at", Instant.ofEpochMilli(purchasedAt).atZone(ZoneOffset.UTC).plus(Period.parse(it)).toInstant().toEpochMilli())
            }
            put("is_auto_renew", period != null)
        }
        // A consumable is validated but is no subscription of the user.
        if (plan["type"]?.jsonPrimitive?.content != "CONSUMABLE") receipts[token] = user to subscription
        return 200 to subscription
    }

    private fun merge(users: HashMap<String, MutableMap<String, JsonElement>>, user: String, values: JsonObject): Pair<Int, Any?> {
        val kept = users.getOrPut(user) { LinkedHashMap() }
        values.forEach { (key, value) -> if (value is JsonNull) kept.remove(key) else kept[key] = value }
        return 204 to null
    }
}
