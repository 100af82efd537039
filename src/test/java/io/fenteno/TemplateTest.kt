package io.fenteno

import android.graphics.Color
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView
import io.fenteno.common.CountdownHelper
import io.fenteno.common.PlanTagHelper
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.player.PLYPlayerView
import io.fenteno.views.getComponentView
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.children.*
import io.fenteno.views.template.containers.*
import io.fenteno.views.template.models.*
import io.fenteno.views.template.views.PLYLottieView
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Decoding of the template components and the rules their views are drawn with. */
class TemplateTest : FentenoTest() {
    private val parent by lazy { FrameLayout(app) }
    private fun component(json: String) = PLYPresentationManager.json.decodeFromString(Component.serializer(), json)
    private fun all(c: Component?): List<Component> = listOfNotNull(c) + when (c) {
        is Carousel -> listOfNotNull(c.pageControl) + c.components().flatMap(::all)
        is ParentComponent -> c.components().flatMap(::all)
        is Scroll -> all(c.child)
        else -> emptyList()
    }

    private fun label(json: String): String {
        val view = parent.getComponentView(component("""{"type":"label",$json}""")) as LabelView
        waitFor { view.view.text.isNotEmpty() }
        view.onDestroy()
        return view.view.text.toString()
    }

    @Test
    fun everyComponentKindOfWelcomeDecodesAndGetsItsView() {
        val json = File("stubs/backend/data/presentations/welcome.json").readText().replace("{base_url}", backend.baseUrl)
        val components = all(PLYPresentationManager.json.decodeFromString(PLYInternalPresentation.serializer(), json).root)
        val views = mapOf(Frame::class to FrameView::class, Scroll::class to ScrollContainerView::class, VStack::class to StackView::class,
            HStack::class to StackView::class, Image::class to ImageView::class, Label::class to LabelView::class,
            Carousel::class to CarouselView::class, PageControl::class to null, Lottie::class to LottieView::class,
            Video::class to VideoView::class, Separator::class to SeparatorView::class, Spacer::class to SpaceView::class,
            Loader::class to LoaderView::class)
        assertEquals(views.keys, components.map { it::class }.toSet())
        components.forEach { assertEquals(views[it::class], parent.getComponentView(it)?.let { v -> v::class }) }
        val lottie = parent.getComponentView(components.first { it is Lottie }) as LottieView
        assertTrue((lottie.view as PLYLottieView).view is LottieAnimationView)
        assertTrue((parent.getComponentView(components.first { it is Video }) as VideoView).view is PLYPlayerView)
    }

    @Test
    fun coloursAreReadAsRgbOrRgbaAndUnreadableOnesFallBack() {
        assertEquals(Color.argb(0x44, 0x11, 0x22, 0x33), "#11223344".parseColor())
        assertEquals(Color.rgb(0x11, 0x22, 0x33), "#112233".parseColor())
        assertEquals(Color.WHITE, "#12345".parseColor(Color.WHITE))
        assertEquals(Color.TRANSPARENT, null.parseColor())
        val view = parent.getComponentView(component("""{"type":"label","text":"x","styles":{"normal":{"color":"bad"}}}""")) as LabelView
        assertEquals(Color.BLACK, view.view.currentTextColor)
    }

    @Test
    fun stacksCapTheirChildrenAndThemselvesAsZstacksDo() {
        val stack = parent.getComponentView(component("""{"type":"vstack","styles":{"normal":{"max_width":"200"}},
            "components":[{"type":"label","text":"x","styles":{"normal":{"max_width":"120"}}}]}""")) as StackView
        parent.addView(stack.view)
        parent.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))
        assertEquals(200.px() to 120.px(), stack.view.measuredWidth to stack.view.getChildAt(0).measuredWidth)
    }

    @Test
    fun labelsFillPlanAndCountdownTags() {
        assertEquals("Monthly: $4.99/month {{unknown}}",
            label(""""plan_vendor_id":"monthly","text":"{{name}}: {{price}}/{{period}} {{intro_price}}{{unknown}}""""))
        assertEquals("$0.99 for week", label(""""plan_vendor_id":"yearly","text":"{{price}}","intro_price_text":"{{intro_price}} for {{intro_period}}""""))
        assertEquals("$4.99", label(""""plan_vendor_id":"monthly","text":"{{price}}","intro_price_text":"{{intro_price}}""""))
        assertEquals("{{price}}", label(""""text":"{{price}}""""))
        assertEquals("3 months", PlanTagHelper.parse(PLYPlan("p", "p", period = "P3M"), "{{period}}"))
        assertTrue(label(""""countdown_in_seconds":90090,"text":"{{countdown_dd}}:{{countdown_hh}}:{{countdown_mm}}:{{countdown_ss}}"""")
            .matches(Regex("01:01:01:[12]\\d")))
        assertEquals("{{countdown_ss}}", label(""""text":"{{countdown_ss}}""""))
        assertEquals("00", CountdownHelper.parse(CountdownHelper.CountdownTag.SECONDS, Date(0), "{{countdown_ss}}").first)
    }
}
