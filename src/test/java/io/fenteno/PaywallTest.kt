/*
 * Shows the welcome paywall and the onboarding placement in a Host activity and checks what the
 * user sees and what follows: selection colours, events, results, started activities and alert
 * dialogs. show attaches the paywall and waits for its close label, tap and tapLink act on views
 * found by their text, next collects started intents, and alert reads and dismisses dialogs.
 * closeHost clears the interceptor and the default result handler and destroys the host, so none
 * of them carries into the next test.
 */
package io.fenteno

import android.app.UiModeManager
import android.content.res.Configuration
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.fenteno.billing.Store
import io.fenteno.billing.StorePurchase
import io.fenteno.billing.StoreType
import io.fenteno.ext.EventListener
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYPaywallActionListener
import io.fenteno.ext.PLYPresentationAction
import io.fenteno.ext.PLYPresentationAction.CLOSE
import io.fenteno.ext.PLYPresentationAction.PURCHASE
import io.fenteno.ext.PLYPresentationActionParameters
import io.fenteno.ext.PLYPresentationInfo
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.PLYProductViewResult.CANCELLED
import io.fenteno.ext.PLYProductViewResult.PURCHASED
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.State
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.views.PLYActivity
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.template.PLYViewController
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.store.StandInStore

/** The paywall screens shown through the public API, against the stand-in backend and store. */
class PaywallTest : FentenoTest() {
    /**
     * Id 7 is the container every test adds its fragment or view to. The AppCompat theme is set
     * before super.onCreate.
     */
    class Host : AppCompatActivity() {
        override fun onCreate(state: Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(state)
            setContentView(FrameLayout(this).apply { id = 7 })
        }
    }

    private lateinit var host: ActivityController<Host>
    private val activity get() = host.get()
    /**
     * Copy-on-write so that names() can read the list while the event listener keeps adding to it.
     */
    private val events = CopyOnWriteArrayList<PLYEvent>()
    private var result: Pair<PLYProductViewResult, PLYPlan?>? = null
    /**
     * Every text of the loaded welcome paywall. "Not now" is the one that show waits for.
     */
    private val labels = listOf("Go Premium", "Monthly", "$4.99 / month", "Yearly", "$0.99 for the first week, then $39.99 / year",
        "Continue", "Restore", "Log in", "Redeem a code", "See other offers", "By continuing you accept the Terms.", "Not now")

    private fun show(add: (Host) -> Unit) {
        host = Robolectric.buildActivity(Host::class.java).setup()
        Fenteno.eventListener = object : EventListener { override fun onEvent(event: PLYEvent) { events += event } }
        add(activity)
        waitFor { text("Not now")?.isShown == true }
    }

    private fun showWelcome(callback: ((PLYProductViewResult, PLYPlan?) -> Unit)? = null) = show {
        it.supportFragmentManager.beginTransaction().add(7, Fenteno.presentationFragment("welcome", callback = callback)!!).commitNow()
    }

    /**
     * Depth-first list of v and every view under it.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Finds the first TextView whose text equals t exactly, or null. tile takes its parent, the
     * view that holds the background and the click.
     */
    private fun text(t: String) = views(activity.window.decorView).firstOrNull { it is TextView && it.text.toString() == t } as TextView?
    private fun tile(t: String) = text(t)!!.parent as View
    private fun progress() = activity.findViewById<View>(R.id.contentLoadingProgress)
    /**
     * Throws unless the background is a RippleDrawable over a GradientDrawable, then reads that
     * layer's colour.
     */
    private fun color(v: View) = ((v.background as RippleDrawable).getDrawable(0) as GradientDrawable).color!!.defaultColor
    private fun names() = events.map { it.name }
    /**
     * Advances the main looper 1100 ms before the click and drains it after, so pending work runs
     * on both sides of the click.
     */
    private fun tap(v: View) { idle(1100); v.performClick(); idle() }
    /**
     * single() requires exactly one ClickableSpan in the text, and its onClick is called directly.
     */
    private fun tapLink(t: String) = text(t)!!.let { (it.text as Spanned).getSpans(0, it.length(), ClickableSpan::class.java).single().onClick(it) }
    /**
     * Runs an action as the paywall would, without going through a view.
     */
    private fun act(action: PLYPresentationAction, parameters: PLYPresentationActionParameters) = PLYViewController.processAction(action, parameters)

    private fun next(): Intent {
        var intent: Intent? = null
        // Robolectric removes each intent it returns here, so successive calls give the started
        // activities in order.
        waitFor { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    @After
    fun closeHost() {
        Fenteno.setPaywallActionsInterceptor(null)
        Fenteno.setDefaultPresentationResultHandler { _, _ -> }
        // The host exists only in tests that built it.
        if (::host.isInitialized) host.pause().stop().destroy()
        idle()
    }

    @Test
    fun fragmentShowsLoaderThenWelcomeWithStorePrices() {
        var loaded: Boolean? = null
        host = Robolectric.buildActivity(Host::class.java).setup()
        activity.supportFragmentManager.beginTransaction().add(7, Fenteno.presentationFragment("welcome", callbackLoaded = { loaded = it })!!).commitNow()
        // commitNow attaches the fragment at once, so the loader shows before any content has
        // loaded.
        assertTrue(progress().isShown)
        waitFor { loaded == true }
        assertFalse(progress().isShown)
        labels.forEach { assertTrue(it, text(it)?.isShown == true) }
        assertTrue(activity.findViewById<View>(R.id.buttonCloseTemplate).isShown)
    }

    @Test
    fun placementViewShowsTheSamePaywall() {
        var closed = false
        show { it.findViewById<FrameLayout>(7).addView(Fenteno.presentationViewForPlacement(it, "onboarding", onClose = { closed = true })) }
        labels.forEach { assertTrue(it, text(it)?.isShown == true) }
        // The viewed event names the placement the view was asked for.
        assertEquals("onboarding", events.first { it.name == "PRESENTATION_VIEWED" }.properties["placement_vendor_id"])
        tap(text("Not now")!!)
        assertTrue(closed)
    }

    @Test
    fun defaultPlanIsSelectedAndTappingATileSelectsIt() {
        showWelcome()
        // The colours of a selected and an unselected tile in the welcome paywall.
        val (selected, normal) = Color.parseColor("#FFD54F") to Color.parseColor("#EEEEEE")
        assertEquals(selected, color(tile("Yearly")))
        assertEquals(normal, color(tile("Monthly")))
        tap(tile("Monthly"))
        waitFor { color(tile("Monthly")) == selected }
        assertEquals(normal, color(tile("Yearly")))
        // single() also checks that exactly one PLAN_SELECTED event was sent.
        val event = events.single { it.name == "PLAN_SELECTED" }.properties
        assertEquals("monthly" to "yearly", event["selected_plan"] to event["previous_plan"])
        // Tapping the selected tile again leaves it selected.
        tap(tile("Monthly"))
        idle(500)
        assertEquals(selected, color(tile("Monthly")))
    }

    @Test
    fun aFragmentWhosePaywallTheModeNoLongerAllowsReportsAFailedLoad() {
        var loaded: Boolean? = null
        // Created while the mode is Full, and attached only after the mode became TransactionOnly.
        val fragment = Fenteno.presentationFragment("welcome", callbackLoaded = { loaded = it })!!
        Fenteno.runningMode = PLYRunningMode.TransactionOnly
        host = Robolectric.buildActivity(Host::class.java).setup()
        activity.supportFragmentManager.beginTransaction().add(7, fragment).commitNow()
        assertEquals(false, loaded)
        // Nothing is added under the paywall's content view.
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.content).childCount)
    }

    @Test
    fun aViewAttachedAgainLoadsAndClosesAgain() {
        lateinit var view: View
        show { view = Fenteno.presentationViewForPlacement(it, "onboarding", onClose = { (view.parent as ViewGroup).removeView(view) }) { r, p -> result = r to p }!!
            it.findViewById<FrameLayout>(7).addView(view) }
        // Detaching the view and attaching it again makes it load anew, which the wait for "Not
        // now" then covers.
        activity.findViewById<FrameLayout>(7).run { removeView(view); addView(view) }
        result = null
        waitFor { text("Not now")?.isShown == true }
        tap(text("Not now")!!)
        waitFor { result != null }
        assertEquals(CANCELLED to null, result)
    }

    @Test
    fun aPaywallRemovedFromUnderAnotherLeavesItTheRoot() {
        showWelcome()
        lateinit var top: View
        top = Fenteno.presentationViewForPlacement(activity, "onboarding", onClose = { activity.findViewById<FrameLayout>(7).removeView(top) }) { r, p -> result = r to p }!!
        activity.findViewById<FrameLayout>(7).addView(top)
        waitFor { views(top).any { it is TextView && it.text.toString() == "Not now" && it.isShown } }
        // With the fragment underneath gone, the only "Not now" left belongs to the top view.
        activity.supportFragmentManager.run { beginTransaction().remove(fragments.single()).commitNow() }
        tap(text("Not now")!!)
        waitFor { result != null }
        assertEquals(CANCELLED to null, result)
    }

    @Test
    fun closeGivesCancelledToTheDefaultResultHandler() {
        // showWelcome gets no callback, so the close result goes to this handler and the host
        // activity finishes.
        Fenteno.setDefaultPresentationResultHandler { r, p -> result = r to p }
        showWelcome()
        tap(text("Not now")!!)
        waitFor { result != null }
        assertEquals(CANCELLED to null, result)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun interceptorSkipsOrLetsTheSdkRunTheAction() {
        val seen = mutableListOf<PLYPresentationAction>()
        // proceed(false) stops the SDK from running the action. The close does nothing, and the
        // purchase ends as PURCHASE_CANCELLED_BY_APP with no result.
        Fenteno.setPaywallActionsInterceptor { info, action, _, proceed -> seen += action; assertEquals("welcome", info?.id); proceed(false) }
        showWelcome { r, p -> result = r to p }
        tap(text("Not now")!!)
        tap(text("Continue")!!.parent as View)
        waitFor { "PURCHASE_CANCELLED_BY_APP" in names() }
        assertNull(result)
        Fenteno.setPaywallActionsInterceptor(object : PLYPaywallActionListener {
            override fun onAction(info: PLYPresentationInfo?, action: PLYPresentationAction, parameters: PLYPresentationActionParameters, proceed: (Boolean) -> Unit) {
                seen += action; proceed(true)
            }
        })
        // With proceed(true) the close button's close goes through and gives CANCELLED.
        tap(activity.findViewById(R.id.buttonCloseTemplate))
        waitFor { result != null }
        assertEquals(CANCELLED, result!!.first)
        // The interceptor saw both closes and the purchase, in that order.
        assertEquals(listOf(CLOSE, PURCHASE, CLOSE), seen)
    }

    @Test
    fun linksPromoCodeAndOtherPaywallsOpenTheirScreens() {
        showWelcome()
        tapLink("By continuing you accept the Terms.")
        next().let {
            assertEquals(PLYWebViewActivity::class.java.name, it.component?.className)
            assertEquals("http://127.0.0.1/terms" to "Terms", it.getStringExtra("url") to it.getStringExtra("title"))
        }
        // A PDF link in any letter case opens ACTION_VIEW with the PDF type. "pdf" appearing
        // elsewhere in the path still gets the in-app web view.
        act(PLYPresentationAction.NAVIGATE, PLYPresentationActionParameters(Uri.parse("http://127.0.0.1/terms.PDF")))
        next().let { assertEquals(Intent.ACTION_VIEW to "application/pdf", it.action to it.type) }
        act(PLYPresentationAction.NAVIGATE, PLYPresentationActionParameters(Uri.parse("http://127.0.0.1/pdf-guide")))
        assertEquals(PLYWebViewActivity::class.java.name, next().component?.className)
        // A link with a custom scheme is handed to the system with its URI as data.
        act(PLYPresentationAction.NAVIGATE, PLYPresentationActionParameters(Uri.parse("myapp://home")))
        assertEquals("myapp://home", next().dataString)
        tap(text("Redeem a code")!!)
        next().let { assertEquals(Intent.ACTION_VIEW to "https://play.google.com/redeem", it.action to it.dataString) }
        tap(text("See other offers")!!)
        // "See other offers" opens PLYActivity for the other presentation, and OPEN_PLACEMENT
        // opens it for a placement.
        assertEquals("other", next().getParcelableExtra<PLYActivity.Properties>("properties")!!.presentationId)
        act(PLYPresentationAction.OPEN_PLACEMENT, PLYPresentationActionParameters(placement = "settings"))
        next().let {
            assertEquals(PLYActivity::class.java.name, it.component?.className)
            assertEquals("settings", it.getParcelableExtra<PLYActivity.Properties>("properties")!!.placementId)
        }
        assertTrue(names().containsAll(listOf("LINK_OPENED", "PROMO_CODE_TAPPED", "PRESENTATION_OPENED", "PLACEMENT_OPENED")))
        // From here on, an intent that no activity handles makes startActivity throw, so the PDF
        // link fails and is logged.
        shadowOf(app).checkActivities(true)
        act(PLYPresentationAction.NAVIGATE, PLYPresentationActionParameters(Uri.parse("http://127.0.0.1/terms.pdf")))
        waitFor { ShadowLog.getLogs().any { it.msg == "Unable to open http://127.0.0.1/terms.pdf" } }
    }

    @Test
    fun loginRefreshesThePaywallOnlyOnceTheUserLoggedIn() {
        showWelcome()
        val before = text("Go Premium")
        tap(text("Log in")!!)
        // With no user logged in, the tap starts no reload.
        assertFalse(progress().isShown)
        assertTrue("LOGIN_TAPPED" in names())
        // After login the next tap reloads the paywall, so the title becomes a new view instance.
        Fenteno.userLogin("login-${UUID.randomUUID()}")
        tap(text("Log in")!!)
        waitFor { text("Go Premium").let { it != null && it !== before && it.isShown } }
        assertNotSame(before, text("Go Premium"))
    }

    @Test
    fun purchaseButtonGoesThroughTheStore() {
        val user = "buyer-${UUID.randomUUID()}"
        Fenteno.userLogin(user)
        showWelcome { r, p -> result = r to p }
        val buy = text("Continue")!!.parent as View
        tap(buy)
        // With no payment queued the store cancels, and no alert follows.
        waitFor { "PURCHASE_CANCELLED" in names() }
        idle(500)
        assertNull(ShadowDialog.getLatestDialog())
        store.payNextPurchase()
        tap(buy)
        // The success alert; its positive button ends the flow with the default yearly plan.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        waitFor { result != null }
        assertEquals(PURCHASED to "yearly", result!!.first to result!!.second?.vendorId)
        // The user id is unique, so this count covers this purchase alone.
        assertEquals(1, backend.subscriptions(user).size)
    }

    /**
     * Closes the SDK and starts it again with only the given store, waiting for a successful
     * start.
     */
    private fun restart(with: Store) {
        Fenteno.close()
        Fenteno.Builder(app).apiKey(apiKey).stores(listOf(with)).build()
        var started = false
        Fenteno.start { ok, _ -> started = ok }
        waitFor { started }
    }

    /**
     * Buys monthly outside any paywall, on a fresh host, with a payment queued.
     */
    private fun subscribeMonthly(with: StandInStore) {
        with.payNextPurchase()
        var bought = false
        Fenteno.purchase(Robolectric.buildActivity(Host::class.java).setup().get(), runBlocking { Fenteno.plan("monthly") }!!, success = { bought = true })
        waitFor { bought }
    }

    private fun alert(): String {
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // Reads the message, then closes the dialog with its negative button or by dismiss, so the
        // next alert waits for a newly shown dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.getButton(BUTTON_NEGATIVE)?.performClick() ?: dialog.dismiss() }
    }

    @Test
    fun aSubscriptionOfAnotherStoreAsksAndAnOwnedPlanIsRefused() {
        Fenteno.userLogin("owner-${UUID.randomUUID()}")
        val appStore = StandInStore(StoreType.APP_STORE)
        restart(appStore)
        // The same user now holds a monthly subscription bought through a store of another type.
        subscribeMonthly(appStore)
        restart(store)
        showWelcome()
        // Buying yearly first shows an alert naming the other store. Buying monthly, the plan
        // already owned, is then refused.
        tap(text("Continue")!!.parent as View)
        assertTrue(alert().contains("App Store"))
        tap(tile("Monthly"))
        tap(text("Continue")!!.parent as View)
        assertEquals(PLYError.AlreadyPremium.message, alert())
    }

    @Test
    fun anotherPlanOfTheSubscribedProductIsAPlanChangeFromTheRenewal() {
        Fenteno.userLogin("changer-${UUID.randomUUID()}")
        subscribeMonthly(store)
        // The monthly subscription's renewal date, formatted as the alert will show it.
        val renewal = runBlocking { Fenteno.userSubscriptions() }.single().data.getFormattedRenewalDate(app)
        showWelcome()
        store.payNextPurchase()
        tap(text("Continue")!!.parent as View)
        // Yearly belongs to the same product, so the purchase is deferred to the renewal and the
        // purchase state records the new plan.
        assertEquals("Your new plan starts on $renewal.", alert())
        assertEquals("yearly", (Fenteno.purchaseState.value as State.PurchaseDeferred).planVendorId)
        assertEquals(1, names().count { it == "RECEIPT_VALIDATED" })
    }

    @Test
    fun aPlanTheStoreLacksSendsTheFetchFailureAndShowsTheError() {
        // A products file holding an empty JSON array, so the store offers no plan.
        restart(StandInStore(file = File.createTempFile("products", ".json").apply { writeText("[]") }.path))
        showWelcome()
        tap(text("Continue")!!.parent as View)
        assertEquals(PLYError.StoreProductNotAvailable.message, alert())
        assertTrue(events.any { it.name == "STORE_PRODUCT_FETCH_FAILED" && it.properties["error_message"] == PLYError.StoreProductNotAvailable.message })
    }

    @Test
    fun anExpiredSubscriptionDoesNotBlockBuyingAgain() {
        val user = "lapsed-${UUID.randomUUID()}"
        Fenteno.userLogin(user)
        // A monthly purchase made forty days ago.
        val old = StorePurchase("premium.monthly", "token-${UUID.randomUUID()}", System.currentTimeMillis() - 40 * 86_400_000L)
        // A store that reports only the old purchase, so synchronize sends it to the backend. The
        // plain store is put back before the paywall is shown.
        Fenteno.Builder(app).apiKey(apiKey).stores(listOf(object : Store by store { override suspend fun purchases() = listOf(old) })).build()
        Fenteno.synchronize()
        waitFor { backend.subscriptions(user).isNotEmpty() }
        Fenteno.Builder(app).apiKey(apiKey).stores(listOf(store)).build()
        showWelcome()
        tap(tile("Monthly"))
        store.payNextPurchase()
        tap(text("Continue")!!.parent as View)
        assertEquals(app.getString(R.string.ply_alert_success_content), alert())
        // The lapsed subscription and the new one.
        assertEquals(2, backend.subscriptions(user).size)
    }

    @Test
    @Config(qualifiers = "+television")
    fun tvFocusesTilesAndShowsLinksOnTheTvScreen() {
        // Sets the UI mode to television in addition to the resource qualifier.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        showWelcome()
        // On a TV the tiles take focus, and links open the TV link screen.
        assertTrue(tile("Monthly").isFocusable)
        tapLink("By continuing you accept the Terms.")
        assertEquals(PLYTVLinkActivity::class.java.name, next().component?.className)
    }
}
