/*
 * Exercises Fenteno's backend-facing calls end to end. Each test starts from the SDK that
 * FentenoTest has already started, turns callback APIs into values with await, and checks either
 * what the callbacks return or what the backend received. Unique user and content ids keep one
 * test's records apart from those of other tests on the backend that FentenoTest keeps in its
 * companion object.
 */
package io.fenteno

import android.app.Activity
import io.fenteno.ext.*
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Blocks on a callback API. The callback given to call appends each value, and waitFor runs the
 * main looper until one arrives or its timeout fails the test. The first value is returned and
 * later ones are ignored.
 */
fun <T> FentenoTest.await(call: ((T) -> Unit) -> Unit): T = mutableListOf<T>().also { r -> call { r.add(it) }; waitFor { r.isNotEmpty() } }[0]

/** The backend jobs, from Fenteno as an app calls it, against the stand-in backend and store. */
class BackendTest : FentenoTest() {

    /**
     * Success and error both arrive as one value, so callers cast it to PLYPresentation or
     * PLYError.
     */
    fun fetch(p: PLYPresentationViewProperties) = await<Any?> { r -> Fenteno.fetchPresentation(properties = p) { x, e -> r(x ?: e) } }

    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Reads a string from the event's properties object. It is null when the key is absent or its
     * value is JSON null, and it throws when the event has no properties.
     */
    fun JsonObject.prop(k: String) = this["properties"]!!.jsonObject[k]?.jsonPrimitive?.contentOrNull

    /**
     * runBlocking calls the suspending plan lookup, and the assertion fails the test when monthly
     * is not found.
     */
    fun monthly() = runBlocking { Fenteno.plan("monthly") }!!

    @Test
    fun startLoadsProductsWithStorePrices() {
        assertEquals(true to null, startResult)
        val products = await<List<PLYProduct>> { r ->
            Fenteno.allProducts(object : ProductsListener {
                override fun onSuccess(products: List<PLYProduct>) = r(products)
                override fun onFailure(throwable: Throwable) = r(emptyList())
            })
        }
        // Plans of all products, keyed by vendorId, with prices as the store reports them.
        val plans = products.flatMap { it.plans }.associateBy { it.vendorId }
        assertEquals(mapOf("monthly" to "$4.99", "yearly" to "$39.99", "lifetime" to "$99.99", "gems" to "$0.99"), plans.mapValues { it.value.price })
        assertEquals("$0.99 P1W", plans["yearly"]!!.run { "$introPrice $introPeriod" })
    }

    @Test
    fun productAndPlanFoundByVendorId() {
        val product = await<PLYProduct?> { r ->
            Fenteno.product("premium", object : ProductListener {
                override fun onSuccess(product: PLYProduct?) = r(product)
                override fun onFailure(throwable: Throwable) = r(null)
            })
        }
        assertEquals("prod_premium", product?.id)
        val plan = await<PLYPlan?> { r ->
            Fenteno.plan("lifetime", object : PlanListener {
                override fun onSuccess(plan: PLYPlan?) = r(plan)
                override fun onFailure(throwable: Throwable) = r(null)
            })
        }
        assertEquals("plan_lifetime $99.99", "${plan?.id} ${plan?.price}")
        // The same function serves as success and error callback. Null passes only when the lookup
        // succeeded without a match, since an error would be non-null.
        assertNull(await<Any?> { r -> Fenteno.plan("premium", r, r) })
        assertNull(await<Any?> { r -> Fenteno.product("monthly", r, r) })
    }

    @Test
    fun startReportsMissingStoreOrKey() {
        // Each builder lacks one setting: the first lacks the store list, the second the API key.
        // close runs before build so the previous configuration is gone.
        for ((builder, missing) in listOf(Fenteno.Builder(app).apiKey(apiKey) to "Store", Fenteno.Builder(app).stores(listOf(store)) to "API key")) {
            Fenteno.close()
            builder.build()
            val error = await<PLYError?> { r -> Fenteno.start { _, e -> r(e) } }
            assertTrue(error is PLYError.Application)
            assertEquals("SDK configuration failed : $missing not found", error?.message)
        }
    }

    @Test
    fun fetchPresentationByIdOrPlacement() {
        val welcome = fetch(PLYPresentationViewProperties(presentationId = "welcome")) as PLYPresentation
        assertEquals("welcome [monthly, yearly] $4.99", "${welcome.id} ${welcome.plans.map { it.vendorId }} ${welcome.plans[0].price}")
        val other = await<Any?> { r -> Fenteno.fetchPresentationForPlacement(placementId = "settings") { x, e -> r(x ?: e) } } as PLYPresentation
        assertEquals("other settings", "${other.id} ${other.placementId}")
        val error = fetch(PLYPresentationViewProperties(presentationId = "unknown"))
        assertEquals("Presentation not found", (error as PLYError.Application).message)
        // clientPresentationDisplayed on the welcome presentation emits no event, unlike on the
        // client presentation in the next test.
        val events = mutableListOf<PLYEvent>()
        Fenteno.eventListener = object : EventListener { override fun onEvent(event: PLYEvent) { events += event } }
        Fenteno.clientPresentationDisplayed(welcome)
        assertEquals(emptyList<PLYEvent>(), events)
    }

    @Test
    fun clientPresentationAndConsumptionSendEventsWithContext() {
        val names = mutableListOf<String>()
        Fenteno.eventListener = object : EventListener { override fun onEvent(event: PLYEvent) { names += event.name } }
        // A fresh content id picks this test's events out of everything the backend has received.
        val content = UUID.randomUUID().toString()
        val client = fetch(PLYPresentationViewProperties(presentationId = "client", contentId = content)) as PLYPresentation
        assertEquals(PLYPresentationType.CLIENT, client.type)
        Fenteno.clientPresentationDisplayed(client)
        Fenteno.userDidConsumeSubscriptionContent()
        Fenteno.clientPresentationClosed(client)
        Fenteno.userDidConsumeSubscriptionContent()
        val used = "SUBSCRIPTION_CONTENT_USED"
        assertEquals(listOf("PRESENTATION_VIEWED", used, "PRESENTATION_CLOSED", used), names)
        // The listener sees events at once, but the backend receives them later, so the test waits
        // for all four before reading.
        waitFor { backend.events().count { it.prop("content_id") == content } == 4 }
        val sent = backend.events().filter { it.prop("content_id") == content }
            .map { "${it["name"]!!.jsonPrimitive.content} ${it.prop("presentation_vendor_id")} ${it.prop("session_started_at") != null}" }
        // The events are compared as a set because their order at the backend is not checked. The
        // consumption after the close carries no presentation and no session_started_at.
        assertEquals(setOf("PRESENTATION_VIEWED client true", "$used client true", "PRESENTATION_CLOSED client true", "$used null false"), sent.toSet())
    }

    @Test
    fun userSubscriptionsFallBackToStoredOnesWhenBackendFails() {
        val user = "user-${UUID.randomUUID()}"
        await<Boolean> { r -> Fenteno.userLogin(user, r) }
        val plan = monthly()
        // Without this the next store purchase is cancelled, as the paywall purchase tests show.
        store.payNextPurchase()
        assertEquals(plan, await<Any?> { r -> Fenteno.purchase(activity(), plan, success = r, error = r) })
        assertEquals(1, backend.subscriptions(user).size)
        val subscriptions = await<Any?> { r -> Fenteno.userSubscriptions(r, r) }
        assertEquals(listOf("monthly"), (subscriptions as List<*>).map { (it as PLYSubscriptionData).plan.vendorId })
        // A key the backend rejects makes the subscriptions request fail, yet the same list comes
        // back.
        Fenteno.Builder(app).apiKey("wrong-key").build()
        assertEquals(subscriptions, await<Any?> { r -> Fenteno.userSubscriptions(r, r) })
    }

    @Test
    fun runningModesGateThePublicCalls() {
        val plan = monthly()
        val activity = activity()
        val modes = listOf(PLYRunningMode.Full, PLYRunningMode.PaywallOnly, PLYRunningMode.TransactionOnly, PLYRunningMode.Observer)
        // For each mode the test records whether a paywall fragment is given, then the errors of
        // purchase, restore and silent restore. No payment is queued, so an allowed purchase ends
        // in PaymentCancelled.
        val got = modes.map { mode ->
            Fenteno.runningMode = mode
            listOf(Fenteno.presentationFragment("welcome") != null,
                await<PLYError> { r -> Fenteno.purchase(activity, plan, error = r) },
                await<PLYError> { r -> Fenteno.restoreAllProducts(error = r) },
                await<PLYError> { r -> Fenteno.silentRestoreAllProducts(error = r) })
        }
        val (can, cannot) = listOf(PLYError.PaymentCancelled, PLYError.NoProductsToRestore, PLYError.NoProductsToRestore) to List(3) { PLYError.Configuration }
        // Full and TransactionOnly may buy and restore, while PaywallOnly and Observer get
        // Configuration errors. Only Full and PaywallOnly get a fragment.
        assertEquals(listOf(listOf(true) + can, listOf(true) + cannot, listOf(false) + can, listOf(false) + cannot), got)
        val synced = mutableListOf<State>()
        Fenteno.purchaseListener = object : PurchaseListener {
            override fun onPurchaseStateChanged(state: State) { if (state is State.SynchronizePurchases) synced += state }
        }
        Fenteno.runningMode = PLYRunningMode.PaywallOnly
        Fenteno.synchronize()
        Fenteno.runningMode = PLYRunningMode.Observer
        Fenteno.synchronize()
        waitFor { synced.isNotEmpty() }
        // The pause gives a second synchronization time to report, so a count of one shows that
        // only one of the two calls ran.
        Thread.sleep(300)
        assertEquals(1, synced.size)
    }

    @Test
    fun logLevelFiltersLoggersAndRecordedLogs() {
        val lines = mutableListOf<String>()
        Fenteno.addLogger(object : PLYLogging {
            // Keeps only the levels of the attribute-type warning and the client-presentation
            // error.
            override fun onLog(level: LogLevel, message: String, error: Throwable?) { if ("supported" in message || "own paywall" in message) lines += "$level" }
        })
        // Logs from earlier tests stay recorded, so only entries after this count are checked.
        val recorded = Fenteno.retrieveLogs().size
        Fenteno.recordLogs = true
        Fenteno.setUserAttributes(mapOf("long" to 5L))
        Fenteno.logLevel = LogLevel.WARN
        Fenteno.setUserAttributes(mapOf("long" to 5L))
        Fenteno.recordLogs = false
        Fenteno.clientPresentationDisplayed(PLYPresentation())
        // The warning given at the default level reaches neither the logger nor the record. After
        // logLevel = WARN the warning reaches both, and the error for PLYPresentation() reaches
        // the logger.
        assertEquals(listOf("WARN", "ERROR"), lines)
        assertEquals(listOf("WARN: Only the following object types are supported: String, Int, Float, Boolean and Date"),
            Fenteno.retrieveLogs().drop(recorded).filter { "supported" in it })
    }
}

/** Start with an API key the backend does not know. */
class WrongKeyTest : FentenoTest() {
    /**
     * startFenteno uses this key, so start and later backend calls fail with Unknown API key.
     */
    override val apiKey = "wrong-key"

    @Test
    fun startAndProductsReportUnknownKey() {
        assertEquals(false to "Unknown API key", startResult!!.first to (startResult!!.second as PLYError.Application).message)
        val error = await<Any?> { r -> Fenteno.allProducts(r, r) }
        assertEquals("Unknown API key", (error as PLYError.Application).message)
    }
}
