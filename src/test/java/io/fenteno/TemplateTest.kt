/*
 * Decodes template components with the presentation manager's Json settings, builds their views
 * under one FrameLayout and checks the rules those views follow. These cover the view class for
 * each component kind, colour parsing, max widths, plan and countdown tags in labels, highlight
 * ranges, video start after being shown, presentation selection and carousel paging. all flattens
 * a component tree, and label builds a label view, waits for its text and returns it. Checks that
 * depend on timing advance with idle and waitFor.
 */
package io.fenteno

import android.app.Activity
import android.graphics.Color
import android.text.Layout
import android.text.Spanned
import android.text.style.AlignmentSpan
import android.text.style.UnderlineSpan
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import io.fenteno.common.CountdownHelper
import io.fenteno.common.PlanTagHelper
import io.fenteno.ext.ComponentState
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.player.PLYPlayerView
import io.fenteno.views.getComponentView
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PresentationProperties
import io.fenteno.views.template.children.*
import io.fenteno.views.template.containers.*
import io.fenteno.views.template.models.*
import io.fenteno.views.template.views.PLYLottieView
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Decoding of the template components and the rules their views are drawn with. */
class TemplateTest : FentenoTest() {
    /**
     * Lazy, so the FrameLayout is created on the app context only when a test first builds a view
     * under it.
     */
    private val parent by lazy { FrameLayout(app) }
    /**
     * Decodes with the same Json instance the presentation manager uses rather than a default
     * Json.
     */
    private fun component(json: String) = PLYPresentationManager.json.decodeFromString(Component.serializer(), json)
    /**
     * Lists the component and everything below it, depth first. A carousel's page control is
     * collected separately from its pages, and a Scroll holds a single child.
     */
    private fun all(c: Component?): List<Component> = listOfNotNull(c) + when (c) {
        is Carousel -> listOfNotNull(c.pageControl) + c.components().flatMap(::all)
        is ParentComponent -> c.components().flatMap(::all)
        is Scroll -> all(c.child)
        else -> emptyList()
    }

    /**
     * Wraps the given fields into a label component, waits until its text is first set, destroys
     * the view and returns that text.
     */
    private fun label(json: String): String {
        val view = parent.getComponentView(component("""{"type":"label",$json}""")) as LabelView
        waitFor { view.view.text.isNotEmpty() }
        view.onDestroy()
        return view.view.text.toString()
    }

    @Test
    fun everyComponentKindOfWelcomeDecodesAndGetsItsView() {
        // The file carries a {base_url} placeholder, which is swapped for the backend's URL before
        // decoding.
        val json = File("stubs/backend/data/presentations/welcome.json").readText().replace("{base_url}", backend.baseUrl)
        val components = all(PLYPresentationManager.json.decodeFromString(PLYInternalPresentation.serializer(), json).root)
        // Expected view class for each component kind. PageControl maps to null because
        // getComponentView gives it no view, and the comparison below treats that null as the
        // expected result.
        val views = mapOf(Frame::class to FrameView::class, Scroll::class to ScrollContainerView::class, VStack::class to StackView::class,
            HStack::class to StackView::class, Image::class to ImageView::class, Label::class to LabelView::class,
            Carousel::class to CarouselView::class, PageControl::class to null, Lottie::class to LottieView::class,
            Video::class to VideoView::class, Separator::class to SeparatorView::class, Spacer::class to SpaceView::class,
            Loader::class to LoaderView::class)
        // Both sets must be equal, so the welcome presentation has to use every kind in the map
        // and no other.
        assertEquals(views.keys, components.map { it::class }.toSet())
        components.forEach { assertEquals(views[it::class], parent.getComponentView(it)?.let { v -> v::class }) }
        // Lottie and Video views wrap a player view, whose inner type is checked here.
        val lottie = parent.getComponentView(components.first { it is Lottie }) as LottieView
        assertTrue((lottie.view as PLYLottieView).view is LottieAnimationView)
        assertTrue((parent.getComponentView(components.first { it is Video }) as VideoView).view is PLYPlayerView)
    }

    @Test
    fun coloursAreReadAsRgbOrRgbaAndUnreadableOnesFallBack() {
        // The eight-digit form is read as RRGGBBAA with alpha last: #11223344 yields alpha 0x44
        // and colour 0x112233.
        assertEquals(Color.argb(0x44, 0x11, 0x22, 0x33), "#11223344".parseColor())
        assertEquals(Color.rgb(0x11, 0x22, 0x33), "#112233".parseColor())
        // Five hex digits fit neither form, so the given default comes back; null with no default
        // yields transparent.
        assertEquals(Color.WHITE, "#12345".parseColor(Color.WHITE))
        assertEquals(Color.TRANSPARENT, null.parseColor())
        val view = parent.getComponentView(component("""{"type":"label","text":"x","styles":{"normal":{"color":"bad"}}}""")) as LabelView
        // A label whose colour cannot be read is drawn black.
        assertEquals(Color.BLACK, view.view.currentTextColor)
    }

    @Test
    fun stacksCapTheirChildrenAndThemselvesAsZstacksDo() {
        // Caps are in dp and converted by px(). Even under an exact 2000-pixel spec, the stack
        // measures at its 200 cap and its label at its 120 cap.
        val stack = parent.getComponentView(component("""{"type":"vstack","styles":{"normal":{"max_width":"200"}},
            "components":[{"type":"label","text":"x","styles":{"normal":{"max_width":"120"}}}]}""")) as StackView
        parent.addView(stack.view)
        parent.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))
        assertEquals(200.px() to 120.px(), stack.view.measuredWidth to stack.view.getChildAt(0).measuredWidth)
    }

    @Test
    fun labelsFillPlanAndCountdownTags() {
        // The monthly plan fills name, price and period. intro_price becomes empty for it, and an
        // unknown tag stays as written.
        assertEquals("Monthly: $4.99/month {{unknown}}",
            label(""""plan_vendor_id":"monthly","text":"{{name}}: {{price}}/{{period}} {{intro_price}}{{unknown}}""""))
        // When the plan has an introductory offer, intro_price_text replaces text. Monthly has
        // none, so the next line keeps text.
        assertEquals("$0.99 for week", label(""""plan_vendor_id":"yearly","text":"{{price}}","intro_price_text":"{{intro_price}} for {{intro_period}}""""))
        assertEquals("$4.99", label(""""plan_vendor_id":"monthly","text":"{{price}}","intro_price_text":"{{intro_price}}""""))
        // Without plan_vendor_id no tag is filled.
        assertEquals("{{price}}", label(""""text":"{{price}}""""))
        // The ISO 8601 period P3M reads as "3 months".
        assertEquals("3 months", PlanTagHelper.parse(PLYPlan("p", "p", period = "P3M"), "{{period}}"))
        // 90090 s is 86400 + 3600 + 60 + 30, so the fields read 01:01:01, and the seconds, read
        // after waiting for the text, must fall between 10 and 29.
        assertTrue(label(""""countdown_in_seconds":90090,"text":"{{countdown_dd}}:{{countdown_hh}}:{{countdown_mm}}:{{countdown_ss}}"""")
            .matches(Regex("01:01:01:[12]\\d")))
        assertEquals("{{countdown_ss}}", label(""""text":"{{countdown_ss}}""""))
        // A deadline at Date(0) has passed, so the seconds field reads "00"; first takes the text
        // from the returned pair.
        assertEquals("00", CountdownHelper.parse(CountdownHelper.CountdownTag.SECONDS, Date(0), "{{countdown_ss}}").first)
    }

    @Test
    fun highlightsAlignRightAndOnesStartingPastTheTextAreDropped() {
        // "Terms" has five characters. The first highlight covers all of them, and the second
        // starts at 9, past the end.
        val view = parent.getComponentView(component("""{"type":"label","text":"Terms","highlights":[
            {"range":{"start":0,"end":5},"styles":{"normal":{"alignment":"right"}}},
            {"range":{"start":9,"end":12},"styles":{"normal":{"underline":true}}}]}""")) as LabelView
        waitFor { view.view.text.isNotEmpty() }
        val spans = (view.view.text as Spanned).getSpans(0, 5, Any::class.java)
        // Right alignment becomes ALIGN_OPPOSITE, and no underline from the dropped highlight is
        // present.
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, spans.filterIsInstance<AlignmentSpan>().single().alignment)
        assertTrue(spans.none { it is UnderlineSpan })
    }

    @Test
    fun aVideoHiddenRightAfterItIsShownDoesNotStart() {
        val video = parent.getComponentView(component("""{"type":"video","video_url":"http://127.0.0.1/v.mp4"}""")) as VideoView
        val player = video.view as PLYPlayerView
        // Hiding straight after showing means no playback 300 ms later; showing again then starts
        // it.
        video.onDisplayed()
        video.onHidden()
        idle(300)
        assertFalse(player.isPlaying)
        video.onDisplayed()
        idle(300)
        assertTrue(player.isPlaying)
    }

    @Test
    fun aPresentationSelectionReachesContainersSetUpWhileItWaits() {
        val presentation = PLYPresentationManager.json.decodeFromString(PLYInternalPresentation.serializer(), """{"root":{"type":"vstack",
            "components":[{"type":"label","text":"x","on_tap":{"type":"select_presentation","presentation_vendor_id":"other"},
            "styles":{"normal":{"color":"#000000"},"selected":{"color":"#FF0000"}}}]}}""")
        val properties = PresentationProperties(presentation)
        // The selection runs on the main dispatcher before any container exists. The container is
        // added 100 ms later and the selection still reaches it, leaving the label in its selected
        // state.
        val selection = GlobalScope.launch(Dispatchers.Main) { properties.applySelectedForPresentation(null, "other", false) }
        idle(100)
        properties.containers += parent.getComponentView(presentation.root) as StackView
        waitFor { selection.isCompleted }
        assertEquals(ComponentState.selected, properties.containers.single().children.single().component.state)
    }

    @Test
    fun anInfiniteCarouselScrollsToThePageOfATappedTileOrSelectedPlan() {
        // The carousel is laid out inside a set-up activity's content view, so its RecyclerView
        // has real positions to report.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val frame = FrameLayout(activity).also { activity.setContentView(it) }
        val carousel = frame.getComponentView(component("""{"type":"carousel","infinite":true,"styles":{"normal":{"height":"100"}},
            "components":[{"type":"label","text":"A","on_tap":{"type":"select_plan","plan_vendor_id":"monthly"}},
            {"type":"label","text":"B","on_tap":{"type":"select_plan","plan_vendor_id":"yearly"}}]}""")) as CarouselView
        frame.addView(carousel.view)
        idle(500)
        val pages = (carousel.view.getChildAt(0) as RecyclerView).layoutManager as LinearLayoutManager
        val position = { pages.findFirstCompletelyVisibleItemPosition() }
        // The infinite carousel starts at adapter position 1 rather than 0.
        assertEquals(1, position())
        (pages.findViewByPosition(1) as ViewGroup).getChildAt(0).performClick()
        // Tapping the tile on the visible page selects its plan but leaves the page unchanged.
        // Selecting yearly from outside then scrolls to position 2.
        idle(500)
        assertEquals(1, position())
        carousel.selectedPlan("yearly")
        idle(2000)
        assertEquals(2, position())
    }
}
