/*
 * Checks user identity, user attributes and integration ids, deeplink handling, the subscriptions
 * screen and the Flutter login bridge. It works through the public Fenteno API and the profiles
 * the backend stores. Each test uses fresh random user ids. buy makes the store pay and purchases
 * the monthly plan from a Host activity, and restart closes and starts Fenteno again so tests can
 * check what survives it. Backend profiles are polled with waitFor rather than read once.
 */
package io.fenteno

import android.app.Activity
import android.app.Dialog
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.fenteno.ext.Attribute
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYRunningMode
import io.fenteno.fenteno_flutter.UserLoginResultHandler
import io.fenteno.views.PLYActivity
import io.fenteno.views.subscriptions.PLYSubscriptionsFragment
import io.fenteno.views.subscriptions.tv.PLYSubscriptionsTvFragment
import io.flutter.plugin.common.MethodChannel
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Users, user attributes and integrations, deeplinks, the subscriptions screen and the Flutter login bridge. */
class UserTest : FentenoTest() {
    /**
     * An AppCompatActivity needs an AppCompat theme set before super.onCreate. It hosts the
     * subscriptions fragment and its AppCompat dialog.
     */
    class Host : AppCompatActivity() {
        override fun onCreate(b: Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(b)
        }
    }

    private fun uid() = "user-${UUID.randomUUID()}"
    private fun host() = Robolectric.buildActivity(Host::class.java).setup().get()
    private fun restart() { Fenteno.close(); startFenteno() }
    private fun json(s: String) = Json.parseToJsonElement(s)

    /**
     * Returns the Boolean given to the login callback, which tells whether that user has an active
     * subscription.
     */
    private fun login(id: String): Boolean? {
        var result: Boolean? = null
        Fenteno.userLogin(id) { result = it }
        waitFor { result != null }
        return result
    }

    private fun buy() {
        val plan = runBlocking { Fenteno.plan("monthly")!! }
        store.payNextPurchase()
        var done = false
        Fenteno.purchase(host(), plan, success = { done = true })
        waitFor { done }
    }

    @Test
    fun loginTellsWhetherTheUserHasAnActiveSubscription() {
        // Kept so the end of the test can check that the same anonymous id comes back after logout
        // and a restart.
        val anonymous = Fenteno.anonymousUserId
        val id = uid()
        assertEquals(false, login(id))
        assertFalse(Fenteno.isAnonymous())
        buy()
        // A different new user gets false even right after the purchase, while the buyer logging
        // in again after a restart gets true.
        assertEquals(false, login(uid()))
        restart()
        assertEquals(true, login(id))
        Fenteno.userLogout()
        // Logout makes the user anonymous again, and this persists through a restart.
        assertTrue(Fenteno.isAnonymous())
        restart()
        assertTrue(Fenteno.isAnonymous())
        assertEquals(anonymous, Fenteno.anonymousUserId)
    }

    @Test
    fun flutterLoginResultGetsTheBooleanUnchanged() {
        val results = mutableListOf<Any?>()
        // Only success is overridden. The handler must pass the login Boolean through unchanged:
        // false before the purchase and true after it.
        val handler = UserLoginResultHandler(object : MethodChannel.Result { override fun success(result: Any?) { results += result } })
        val id = uid()
        Fenteno.userLogin(id, handler)
        waitFor { results.size == 1 }
        buy()
        Fenteno.userLogin(id, handler)
        waitFor { results.size == 2 }
        assertEquals(listOf(false, true), results)
    }

    @Test
    fun userAttributesKeepTheirTypesAndReachTheProfile() {
        val id = uid()
        login(id)
        Fenteno.clearUserAttributes()
        val date = Date(1_700_000_000_123)
        val instant = Instant.parse("2024-05-01T10:00:00.500Z")
        // These are the types that must come back unchanged after a restart: String, Int, Float,
        // Boolean, Date and Instant.
        val all = mapOf("s" to "a", "i" to 3, "f" to 1.5f, "b" to true, "d" to date, "t" to instant)
        Fenteno.recordLogs = true
        Fenteno.logLevel = LogLevel.WARN
        val logs = Fenteno.retrieveLogs().size
        // Long and Double each log one warning containing "supported", hence the count of two, and
        // neither appears in the attributes read after the restart. The log count taken beforehand
        // keeps earlier entries out of the count.
        Fenteno.setUserAttributes(all + mapOf("l" to 5L, "x" to 2.5))
        val warnings = Fenteno.retrieveLogs().drop(logs).count { "supported" in it }
        Fenteno.recordLogs = false
        assertEquals(2, warnings)
        restart()
        assertEquals(all, Fenteno.userAttributes())
        assertEquals(instant, Fenteno.userAttribute("t"))
        fun profile() = backend.user(id)["attributes"]!!.jsonObject
        // On the profile, Date and Instant are both sent as UTC ISO-8601 strings with
        // milliseconds.
        waitFor { profile() == json("""{"s":"a","i":3,"f":1.5,"b":true,"d":"2023-11-14T22:13:20.123Z","t":"2024-05-01T10:00:00.500Z"}""") }
        Fenteno.clearUserAttribute("s")
        assertNull(Fenteno.userAttribute("s"))
        // Clearing one key removes it locally at once and from the profile afterwards; clearing
        // all empties both.
        waitFor { profile().keys == all.keys - "s" }
        Fenteno.clearUserAttributes()
        assertEquals(emptyMap<String, Any>(), Fenteno.userAttributes())
        waitFor { profile().isEmpty() }
    }

    @Test
    fun integrationIdsReachTheProfile() {
        val id = uid()
        login(id)
        Fenteno.setAttribute(Attribute.AMPLITUDE_USER_ID, "amp")
        // An empty map changes nothing, and the profile ends with all three ids under their
        // snake_case keys.
        Fenteno.setAttributes(hashMapOf())
        Fenteno.setAttributes(hashMapOf(Attribute.ADJUST_ID to "adj", Attribute.MIXPANEL_DISTINCT_ID to "mix"))
        waitFor { backend.user(id)["integrations"] == json("""{"amplitude_user_id":"amp","adjust_id":"adj","mixpanel_distinct_id":"mix"}""") }
    }

    @Test
    fun deeplinkOpensThePaywallOnceReadyAndInitialized() {
        // Takes the next activity started on the application and checks it is PLYActivity with
        // FLAG_ACTIVITY_NEW_TASK. It returns that activity's properties extra, or null when
        // nothing was started.
        fun opened() = shadowOf(app).nextStartedActivity?.also {
            assertEquals(PLYActivity::class.java.name, it.component?.className)
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }?.getParcelableExtra<PLYActivity.Properties>("properties")
        fun handle(link: String) = Fenteno.handle(Uri.parse(link))
        // The link is accepted at once but opens nothing until isReadyToPurchase is set.
        assertTrue(handle("myapp://ply/presentations/other"))
        idle()
        assertNull(opened())
        Fenteno.isReadyToPurchase = true
        assertEquals(PLYActivity.Properties(presentationId = "other"), opened())
        // The other scheme with the ply host is accepted too, while an https link and a products
        // path are refused.
        assertTrue(handle("other://ply/placements/settings"))
        assertEquals(PLYActivity.Properties(placementId = "settings"), opened())
        assertFalse(handle("https://example.com/presentations/other"))
        assertFalse(handle("myapp://ply/products/other"))
        Fenteno.runningMode = PLYRunningMode.TransactionOnly
        // In TransactionOnly mode the same link is refused.
        assertFalse(handle("myapp://ply/presentations/other"))
        Fenteno.runningMode = PLYRunningMode.Full
        // Setting ready again opens nothing, since no link is pending.
        Fenteno.isReadyToPurchase = true
        assertNull(opened())
        Fenteno.close()
        // After close the link is still accepted, and the paywall opens once Fenteno is built with
        // readiness set and then started.
        assertTrue(handle("myapp://ply/presentations/welcome"))
        assertNull(opened())
        Fenteno.Builder(app).apiKey(apiKey).stores(listOf(store)).isReadyToPurchase(true).build()
        Fenteno.start()
        var properties: PLYActivity.Properties? = null
        waitFor { opened()?.also { properties = it } != null }
        assertEquals(PLYActivity.Properties(presentationId = "welcome"), properties)
    }

    /**
     * Places the subscriptions fragment in the host's content and commits it synchronously. The
     * rows are the TextViews of the fragment's first child, read once it has any.
     */
    private fun rows(host: Host): List<TextView> {
        val fragment = Fenteno.subscriptionsFragment() as PLYSubscriptionsFragment
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        val list = (fragment.requireView() as ViewGroup).getChildAt(0) as ViewGroup
        waitFor { list.childCount > 0 }
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /**
     * The cancel instructions must show as a dialog whose message starts with the Google Play text
     * and links to the Google Play help page through a URLSpan. The message must also use
     * LinkMovementMethod so the link can be followed.
     */
    private fun checkDialog(dialog: Dialog) {
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(android.R.id.message)
        assertTrue(message.text.startsWith("To cancel, open Google Play"))
        assertTrue((message.text as Spanned).getSpans(0, message.length(), URLSpan::class.java)
            .any { it.url == "https://support.google.com/googleplay/answer/7018481" })
        assertTrue(message.movementMethod is LinkMovementMethod)
    }

    @Test
    fun subscriptionsScreenListsSubscriptionsAndShowsHowToCancel() {
        val id = uid()
        login(id)
        val host = host()
        assertEquals(listOf("You have no subscription."), rows(host).map { it.text.toString() })
        buy()
        val expires = backend.subscriptions(id).single()["expires_at"]!!.jsonPrimitive.long
        // The renewal date is the backend's expires_at, formatted in the device's long date style.
        val date = DateFormat.getDateInstance(DateFormat.LONG).format(Date(expires))
        val rows = rows(host)
        assertEquals(listOf("Monthly\nGoogle Play\nRenews on $date", "How to cancel"), rows.map { it.text.toString() })
        // The "How to cancel" row shows an AppCompat AlertDialog, while the public method called
        // on a plain Activity shows the framework AlertDialog that ShadowAlertDialog tracks.
        rows.last().performClick()
        checkDialog(ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
        Fenteno.displaySubscriptionCancellationInstruction(Robolectric.buildActivity(Activity::class.java).setup().get())
        checkDialog(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    @Config(qualifiers = "+television")
    fun subscriptionsFragmentFitsTheDeviceAndMode() {
        // Both the resource qualifier and the UiModeManager mode say television, and the TV
        // fragment is returned. In PaywallOnly mode there is no subscriptions fragment at all.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertTrue(Fenteno.subscriptionsFragment() is PLYSubscriptionsTvFragment)
        Fenteno.runningMode = PLYRunningMode.PaywallOnly
        assertNull(Fenteno.subscriptionsFragment())
    }
}
