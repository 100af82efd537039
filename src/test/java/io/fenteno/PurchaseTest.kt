/*
 * Drives purchases, restores, synchronization and purchase history through the public Fenteno API,
 * then checks four things: the callback values, the listener's states, the backend's subscription
 * records and the history. Each test starts logged in as a fresh random user, with a listener that
 * appends every state it receives. call clears those states, runs one API function with a single
 * recorder for success and error, and waits until the recorder fires, so seen() then reflects only
 * that call. buy arms the store to pay, or leaves it unpaid, before purchasing.
 */
package io.fenteno

import android.app.Activity
import android.os.Looper
import io.fenteno.billing.Store
import io.fenteno.billing.StorePurchase
import io.fenteno.billing.StoreType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.PurchaseListener
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import stubs.store.StandInStore

/** Purchase, restore, synchronize and purchase history from the public API against the stand-in store and backend. */
class PurchaseTest : FentenoTest() {
    /**
     * A random id per test instance keeps each test's backend subscriptions apart from the others.
     */
    val user = "user-${UUID.randomUUID()}"
    /**
     * Synchronized, so appends from the listener and reads in seen() both go through the list's
     * lock.
     */
    val states: MutableList<State> = Collections.synchronizedList(mutableListOf())
    val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun listen() {
        login(user)
        Fenteno.purchaseListener = object : PurchaseListener {
            override fun onPurchaseStateChanged(state: State) { states += state }
        }
    }

    fun login(id: String) {
        var done = false
        Fenteno.userLogin(id) { done = true }
        waitFor { done }
    }

    fun plan(id: String) = runBlocking { Fenteno.plan(id)!! }

    /**
     * Hands f one recorder for both success and error. The result is therefore a PLYPlan, a
     * PLYError, or the string "off main" when the callback ran off the main looper, which then
     * fails any equality check.
     */
    fun call(f: ((PLYPlan) -> Unit, (PLYError) -> Unit) -> Unit): Any {
        states.clear()
        var result: Any? = null
        val main = { it: Any -> result = if (Looper.myLooper() == Looper.getMainLooper()) it else "off main" }
        f(main, main)
        waitFor { result != null }
        return result!!
    }

    fun buy(plan: PLYPlan, pay: Boolean = true): Any {
        // Without this the store does not pay and the purchase ends in PaymentCancelled, as
        // unpaidPurchaseFails shows.
        if (pay) store.payNextPurchase()
        return call { s, e -> Fenteno.purchase(activity, plan, null, s, e) }
    }

    /**
     * Renders states as short strings. Kinds not listed fall back to their class name, so
     * unexpected states still show in a failed assertion.
     */
    fun seen() = states.map {
        when (it) {
            is State.RestorePurchases -> "restore ${it.isSilent}"
            is State.RestorationNoProducts -> "none ${it.isSilent}"
            is State.RestorationComplete -> "restored ${it.plan?.vendorId} ${it.isSilent}"
            is State.RestorationFailed -> "failed ${it.error.message} ${it.isSilent}"
            is State.PurchaseComplete -> "bought ${it.plan.vendorId}"
            is State.SynchronizePurchases -> "sync ${it.count}"
            is State.Error -> "error ${it.error?.message}"
            else -> it.javaClass.simpleName
        }
    }

    fun history() = runBlocking { Fenteno.purchaseHistory() }.map { it.vendorId }

    @Test
    fun unpaidPurchaseFails() {
        assertEquals(PLYError.PaymentCancelled, buy(plan("monthly"), pay = false))
        assertEquals(listOf("error ${PLYError.PaymentCancelled.message}"), seen())
        // purchaseState keeps the last state, here the same error the callback received.
        assertEquals(PLYError.PaymentCancelled, (Fenteno.purchaseState.value as State.Error).error)
        assertTrue(backend.subscriptions(user).isEmpty())
        assertEquals(emptyList<String>(), history())
    }

    @Test
    fun paidPurchaseSubscribes() {
        assertFalse(runBlocking { Fenteno.isPastSubscriber() })
        val monthly = plan("monthly")
        var live: PLYPlan? = null
        val observer = { it: PLYPlan -> live = it }
        Fenteno.livePurchase().observeForever(observer)
        // observeForever can deliver a value LiveData already holds, so live is cleared to prove
        // the value seen afterwards came from this purchase.
        live = null
        assertEquals(monthly, buy(monthly))
        Fenteno.livePurchase().removeObserver(observer)
        assertEquals(monthly, live)
        assertEquals(listOf("bought monthly"), seen())
        assertEquals(monthly, (Fenteno.purchaseState.value as State.PurchaseComplete).plan)
        // The backend keeps plan_vendor_id and expires_at per subscription, and the SDK's own
        // subscription must report the same expiry.
        val kept = backend.subscriptions(user).single()
        assertEquals("monthly", kept["plan_vendor_id"]!!.jsonPrimitive.content)
        val sub = runBlocking { Fenteno.userSubscriptions() }.single()
        assertEquals(monthly, sub.plan)
        assertEquals(StoreType.GOOGLE_PLAY, sub.data.storeType)
        assertEquals(kept["expires_at"]!!.jsonPrimitive.long, sub.data.expiresAt)
        // 86_400_000 ms is one day, so the monthly expiry must lie more than 27 days ahead.
        assertTrue(sub.data.expiresAt!! > System.currentTimeMillis() + 27 * 86_400_000L)
        assertEquals(listOf("monthly"), history())
        val gems = plan("gems")
        // Buying the gems plan twice succeeds both times and adds no subscription, as the next
        // line checks.
        repeat(2) { assertEquals(gems, buy(gems)) }
        assertEquals(listOf("monthly"), runBlocking { Fenteno.userSubscriptions() }.map { it.plan.vendorId })
        var past: Boolean? = null
        // The callback form reports true once a subscription has been bought, where the suspend
        // form returned false at the start.
        Fenteno.isPastSubscriber { past = it }
        waitFor { past != null }
        assertTrue(past!!)
    }

    @Test
    fun restoreReportsNoneThenTheBoughtPlanForTheCurrentUser() {
        // The function reference fits call's parameter because both restore methods take success
        // and error callbacks; isSilent tells the two variants apart in the states.
        assertEquals(PLYError.NoProductsToRestore, call(Fenteno::restoreAllProducts))
        assertEquals(listOf("restore false", "none false"), seen())
        assertEquals(PLYError.NoProductsToRestore, call(Fenteno::silentRestoreAllProducts))
        assertEquals(listOf("restore true", "none true"), seen())
        val lifetime = plan("lifetime")
        assertEquals(lifetime, buy(lifetime))
        assertEquals(listOf("lifetime"), history())
        // A lifetime purchase alone leaves isPastSubscriber false.
        assertFalse(runBlocking { Fenteno.isPastSubscriber() })
        val other = "user-${UUID.randomUUID()}"
        login(other)
        // Restoring as another user moves the lifetime purchase: it is recorded under the new
        // user, and the first user's list becomes empty.
        assertEquals(lifetime, call(Fenteno::restoreAllProducts))
        assertEquals(listOf("restore false", "restored lifetime false"), seen())
        assertEquals(listOf("lifetime"), backend.subscriptions(other).map { it["plan_vendor_id"]!!.jsonPrimitive.content })
        assertTrue(backend.subscriptions(user).isEmpty())
        assertEquals(lifetime, call(Fenteno::silentRestoreAllProducts))
        assertEquals(listOf("restore true", "restored lifetime true"), seen())
    }

    @Test
    fun synchronizeSendsTheStorePurchases() {
        assertEquals(plan("yearly"), buy(plan("yearly")))
        val other = "user-${UUID.randomUUID()}"
        login(other)
        // Builds again with the same key and store after the login. States are cleared after that,
        // so only the synchronization's states are counted.
        Fenteno.Builder(app).apiKey(apiKey).stores(listOf(store)).build()
        states.clear()
        Fenteno.synchronize()
        waitFor { states.isNotEmpty() }
        // One store purchase is reported and recorded under the second user.
        assertEquals(listOf("sync 1"), seen())
        assertEquals("yearly", backend.subscriptions(other).single()["plan_vendor_id"]!!.jsonPrimitive.content)
        assertEquals("yearly", runBlocking { Fenteno.userSubscriptions() }.single().plan.vendorId)
    }

    @Test
    fun purchaseAndRestoreErrorPaths() {
        // A vendor id the backend does not know comes back as an Application error carrying the
        // backend's message, and nothing is recorded.
        assertEquals("Unknown plan gone", (buy(plan("monthly").copy(vendorId = "gone")) as PLYError.Application).message)
        assertEquals(listOf("error Unknown plan gone"), seen())
        assertTrue(backend.subscriptions(user).isEmpty())
        assertEquals(PLYError.StoreProductNotAvailable, buy(plan("monthly").copy(store_product_id = null)))
        // Interface delegation keeps every store method except purchases, which throws, so
        // restoring fails with that error and reports it as a non-silent failure.
        Fenteno.Builder(app).apiKey(apiKey).stores(listOf(object : Store by StandInStore() {
            override suspend fun purchases(): List<StorePurchase> = throw PLYError.CloudServiceRevoked
        })).build()
        assertEquals(PLYError.CloudServiceRevoked, call(Fenteno::restoreAllProducts))
        assertEquals(listOf("restore false", "failed ${PLYError.CloudServiceRevoked.message} false"), seen())
        // The failed restore leaves the purchase history empty.
        assertEquals(emptyList<String>(), history())
    }
}
