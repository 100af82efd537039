/*
 * Renders a template label into a PLYTextView. Text is built from the label's plain or intro text:
 * countdown tags are filled first, then plan tags, then whole-label strike and underline, and
 * finally per-highlight spans. draw() styles the view itself (color, size, font, padding, gravity)
 * and re-renders the text only when the component state has changed. setup() renders once and
 * starts the countdown; onDisplayed restarts it, and onHidden and onDestroy cancel it.
 * countdownJob and countdownDate are shared between the countdown loop and each re-render.
 */
package io.fenteno.views.template.children

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import io.fenteno.common.CountdownHelper
import io.fenteno.common.FontHelper
import io.fenteno.common.PlanTagHelper
import io.fenteno.common.getDeviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPlan
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.PLYViewController
import io.fenteno.views.template.models.Font
import io.fenteno.views.template.models.Highlight
import io.fenteno.views.template.models.HighlightRange
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYTextView
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

internal class LabelView(override val context: Context, override val component: Label) :
    ChildView<Label>(context, component) {

    /**
     * Every rendering and styling method writes into this single view.
     */
    override val view: PLYTextView = PLYTextView(context)
    /**
     * Kept so startCountdown can skip when a loop is already running, and so onHidden and
     * onDestroy can stop it.
     */
    private var countdownJob: Job? = null
    /**
     * First date returned by CountdownHelper.parse; once set, later refreshes parse against it
     * instead of component.countdownDate.
     */
    private var countdownDate: Date? = null

    /**
     * A highlight with a range gets a clickable span plus its style spans, all over the same start
     * and end. A highlight without a range adds no spans, but its action still enables link
     * handling.
     */
    private fun applyHighlights(component: Label, spannable: Spannable) {
        component.highlights?.forEach { highlight ->

            highlight.range?.let { range ->

                setClickableSpan(spannable, highlight, range)

                // A transparent highlight color keeps a tapped clickable range from flashing a
                // selection background.
                view.highlightColor = Color.parseColor("#00FFFFFF")

                highlight.style().font?.let { font ->
                    setHighlightFont(font, spannable, range)
                }

                highlight.style().color?.let { color ->
                    setSpan(
                        spannable,
                        ForegroundColorSpan(parseColor(color, Color.BLACK)),
                        range.start,
                        range.end
                    )
                }

                highlight.style().strike?.let {
                    setSpan(spannable, StrikethroughSpan(), range.start, range.end)
                }

                highlight.style().underline?.let {
                    setSpan(spannable, UnderlineSpan(), range.start, range.end)
                }

                // "right" maps to ALIGN_OPPOSITE, which is relative to the paragraph direction;
                // any other value, "left" included, gives ALIGN_NORMAL.
                highlight.style().alignment?.let { alignment ->
                    setSpan(
                        spannable, when (alignment) {
                            "right" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE)
                            "center" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
                            else -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                        }, range.start, range.end
                    )
                }
            }

            // LinkMovementMethod is what lets ClickableSpan.onClick receive taps. On TV the label
            // becomes focusable unless its alpha is 0 or focusable is explicitly false; this runs
            // again for each highlight that has an action.
            highlight.action?.let {
                view.movementMethod = LinkMovementMethod.getInstance()
                if (context.getDeviceType() == "TV") {
                    handleFocusForTv(component)
                    componentView.isFocusable = component.style().alpha != 0f && component.focusable != false
                    componentView.isFocusableInTouchMode = component.style().alpha != 0f && component.focusable != false
                }
            }
        }
    }

    /**
     * Countdown tags are replaced before plan tags, and the result is wrapped in a fresh
     * SpannableStringBuilder so spans can be attached.
     */
    private suspend fun computeText(text: String, plan: PLYPlan?): Spannable =
        SpannableStringBuilder().apply {
            append(fillProductInfo(withCountdown(text), plan))
        }

    private suspend fun fillProductInfo(text: String?, plan: PLYPlan?): String {
        // Null text yields an empty string, so the later span steps work on length 0.
        text ?: return ""
        return PlanTagHelper.parse(plan, text)
    }

    private fun setClickableSpan(
        spannable: Spannable,
        highlight: Highlight,
        range: HighlightRange
    ) {
        // The click runs startAction in a coroutine, so the UI thread is not blocked while the
        // action runs.
        setSpan(spannable, object : ClickableSpan() {
            override fun onClick(view: View) {
                highlight.action?.let {
                    launch {
                        startAction(highlight.action)
                    }
                }
            }

            @SuppressLint("ResourceAsColor")
            override fun updateDrawState(ds: TextPaint) {
                // Replaces the default link look with no underline and a transparent background,
                // so the clickable range keeps the color and decoration set by the other spans.
                ds.linkColor = Color.parseColor("#00FFFFFF")
                ds.bgColor = Color.parseColor("#00FFFFFF")
                ds.isUnderlineText = false
            }

        }, range.start, range.end)
    }

    private fun setHighlightFont(
        font: Font,
        spannable: Spannable,
        range: HighlightRange
    ) {
        font.size?.let {
            setSpan(
                spannable,
                AbsoluteSizeSpan(it.toInt(), true),
                range.start,
                range.end
            )
        }

        font.weight?.let {
            // On API 28 and above the weight becomes a Typeface span. Below that, only "bold" and
            // "italic" map to a StyleSpan, and any other weight adds nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setSpan(
                    spannable,
                    TypefaceSpan(FontHelper.getTypeFace(it, view)),
                    range.start,
                    range.end
                )
            } else {
                val style = when (it) {
                    "bold" -> Typeface.BOLD
                    "italic" -> Typeface.ITALIC
                    else -> null
                }
                style?.let {
                    setSpan(spannable, StyleSpan(it), range.start, range.end)
                }
            }
        }
    }

    /**
     * Spans use SPAN_INCLUSIVE_EXCLUSIVE. If the range ends past the text, the span is applied
     * again up to the text's end. Any other failure, a range starting outside the text included,
     * is logged and the span is dropped, so one bad highlight never stops the label from showing.
     */
    private fun setSpan(spannable: Spannable, span: Any, start: Int = 0, end: Int = spannable.length) {
        try {
            spannable.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        } catch (ex: IndexOutOfBoundsException) {
            // Example with a text of length 10: a range of 4..15 falls into this catch and is
            // reapplied as 4..10, while a range of 12..15 has its start outside 0..10 and is
            // logged and dropped.
            if (start !in 0..spannable.length) {
                PLYLogger.e("Unable to apply ${span.javaClass.simpleName}", ex)
                return
            }
            spannable.setSpan(span, start, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            PLYLogger.d("Unable to apply ${span.javaClass.simpleName} in range $start to $end so we apply until end of text", ex)
        } catch (e: Exception) {
            PLYLogger.e("Unable to apply ${span.javaClass.simpleName}", e)
        }
    }

    @SuppressLint("RtlHardcoded")
    override fun draw() {
        super.draw()
        val style = component.style()

        // In the normal state, color and gravity are reset to black and centered before the style
        // overrides below are applied; the gravity is always replaced again further down.
        if (component.state == ComponentState.normal) {
            view.setTextColor(Color.BLACK)
            view.gravity = Gravity.CENTER
        }

        style.color?.let {
            view.setTextColor(parseColor(it, Color.BLACK))
        }

        style.font?.size?.let {
            view.textSize = it
        }

        style.font?.name?.let {
            if (it.isNotEmpty()) {
                // The named font loads in a coroutine, so when it completes it can replace the
                // typeface set by the weight branch below.
                launch {
                    val typeface = FontHelper.applyFont(it, context)
                    if (typeface != null) {
                        view.typeface = typeface
                        view.includeFontPadding = false
                    }
                }
            }
        }

        style.font?.weight?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.typeface = FontHelper.getTypeFace(it, view)
            } else {
                view.typeface = FontHelper.getTypeFaceBeforeAndroidP(it, view)
            }
        }

        (style.padding ?: component.defaultStyle().padding)?.let {
            if (it > 0) {
                view.setPaddingRelative(it.px().roundToInt(), it.px().roundToInt(), it.px().roundToInt(), it.px().roundToInt())
            }
        }

        // "left" and "right" are absolute sides, while "start", "end", "natural" and "unnatural"
        // follow layout direction. A null or unknown value centers the text both ways.
        view.gravity = when (style.alignment ?: component.defaultStyle().alignment) {
            "natural" -> Gravity.START or Gravity.CENTER_VERTICAL
            "end", "unnatural" -> Gravity.END or Gravity.CENTER_VERTICAL
            "start" -> Gravity.START or Gravity.CENTER_VERTICAL
            "left" -> Gravity.LEFT or Gravity.CENTER_VERTICAL
            "center" -> Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
            else -> Gravity.CENTER
        }

        // While previousState is null, nothing is re-rendered here; the first render comes from
        // setup.
        if (previousState != null && previousState != component.state) {
            updateText()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the refresh loop so it no longer calls updateText once the label is gone.
        countdownJob?.cancel()
    }

    override fun onDisplayed() {
        super.onDisplayed()
        startCountdown()
    }

    override fun onHidden() {
        super.onHidden()

        // No refreshes run while hidden; onDisplayed starts a new loop through startCountdown.
        countdownJob?.cancel()
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        updateText(setup = true)
        startCountdown()
    }

    /**
     * Returns the launched Job. Intro text is used only when it is non-blank and the plan exists
     * and has an intro offer; for example, with no plan, component.text is used.
     */
    fun updateText(setup: Boolean = false) = launch {
        val plan = component.plan()

        // Runs on every render, countdown ticks included.
        plan?.let { addPlanToEvents(it) }

        val text = if (component.introText.isNullOrBlank() || plan == null || !plan.hasIntroOffer()) component.text else component.introText

        val spannable = computeText(text ?: "", plan)

        // Whole-label strike and underline use setSpan's default full range and go on before the
        // highlight spans.
        component.style().strike?.let {
            setSpan(spannable, StrikethroughSpan())
        }
        component.style().underline?.let {
            setSpan(spannable, UnderlineSpan())
        }

        applyHighlights(component, spannable)
        view.text = spannable
        view.isSingleLine = false

        // Only the setup render reports the default-plan label, and only when the plan's vendorId
        // matches the presentation's defaultPlanVendorId.
        if (setup) {
            PLYViewController.current?.presentation?.defaultPlanVendorId?.let {
                if (plan != null && it == plan.vendorId) {
                    PLYViewController.onDefaultPlanLabelDisplayed()
                }
            }
        }
    }

    private fun startCountdown() {
        if (!component.hasCountdown()) return

        // Keeps repeated onDisplayed calls from starting a second loop.
        if (countdownJob?.isActive == true) return

        // Refreshes the text every second while the job is active
        countdownJob = launch(Dispatchers.Default) {
            if (!isActive) return@launch

            // The first tick waits a second because setup has just rendered. Each tick switches to
            // Main to touch the view, and updateText launches its own job each time. Cancellation
            // ends the loop through the isActive checks or at a delay.
            delay(1000)

            while (true) {
                withContext(Dispatchers.Main) {
                    updateText()
                }

                if (!isActive) return@launch
                delay(1000)
            }
        }
    }

    private fun withCountdown(text: String): String {
        var updatedText = text

        // Each tag type is applied in turn, feeding its output into the next. countdownDate is
        // fixed at the first non-null date returned, so later ticks count toward the same moment.
        CountdownHelper.CountdownTag.values().forEach { tag ->
            val countdownParsed = CountdownHelper.parse(tag, countdownDate ?: component.countdownDate, updatedText)
            updatedText = countdownParsed.first
            if (countdownDate == null) {
                countdownDate = countdownParsed.second
            }
        }

        return updatedText
    }

    private fun addPlanToEvents(plan: PLYPlan) {
        PLYEvent.addPlan(plan)
    }
}
