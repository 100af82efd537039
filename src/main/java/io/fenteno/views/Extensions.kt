/*
 * Helpers for building template views: mapping components to views, turning the JSON's dp and
 * percent strings into sizes, parsing colours, converting dp to px, reading the SDK language's
 * layout direction and debouncing clicks. Each JvmName function is a plain-parameter copy of an
 * extension. An extension compiles to a static method with its receiver as the first parameter, so
 * without the new name it would clash with its copy.
 */
package io.fenteno.views

import android.content.res.Resources
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import io.fenteno.ext.Direction
import io.fenteno.ext.Fenteno
import io.fenteno.views.template.children.ImageView
import io.fenteno.views.template.children.LabelView
import io.fenteno.views.template.children.LoaderView
import io.fenteno.views.template.children.LottieView
import io.fenteno.views.template.children.SeparatorView
import io.fenteno.views.template.children.SpaceView
import io.fenteno.views.template.children.VideoView
import io.fenteno.views.template.containers.CarouselView
import io.fenteno.views.template.containers.FrameView
import io.fenteno.views.template.containers.ScrollContainerView
import io.fenteno.views.template.containers.StackView
import io.fenteno.views.template.models.Carousel
import io.fenteno.views.template.models.Component
import io.fenteno.views.template.models.Frame
import io.fenteno.views.template.models.Image
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.models.Loader
import io.fenteno.views.template.models.Lottie
import io.fenteno.views.template.models.PageControl
import io.fenteno.views.template.models.Scroll
import io.fenteno.views.template.models.Separator
import io.fenteno.views.template.models.Spacer
import io.fenteno.views.template.models.Stack
import io.fenteno.views.template.models.Video
import io.fenteno.views.template.views.DebouncedOnClickListener
import io.fenteno.views.template.views.FentenoView
import java.util.Date
import kotlin.math.roundToInt

/**
 * The view of a component, set up with this parent (not added to it). A page control has none.
 */
internal fun ViewGroup.getComponentView(component: Component): FentenoView<*>? = when (component) {
    is Stack -> StackView(context, component)
    is Frame -> FrameView(context, component)
    is Scroll -> ScrollContainerView(context, component.direction ?: Direction.vertical, component)
    is Carousel -> CarouselView(context, component)
    is Label -> LabelView(context, component)
    is Image -> ImageView(context, component)
    is Spacer -> SpaceView(context, component)
    is Separator -> SeparatorView(context, component)
    is Loader -> LoaderView(context, component)
    is Lottie -> LottieView(context, component)
    is Video -> VideoView(context, component)
    is PageControl -> null
}?.apply { setup(this@getComponentView) }

@JvmName("componentViewOf")
internal fun getComponentView(parent: ViewGroup, component: Component) = parent.getComponentView(component)

/**
 * A size of the JSON: "12" is 12 dp, "50%" a percentage of the screen width; null or unreadable gives default.
 */
internal fun View.computeWidth(value: String?, default: Int = ViewGroup.LayoutParams.WRAP_CONTENT): Int =
    computeSize(value, default, resources.displayMetrics.widthPixels)

/**
 * As computeWidth; a percentage is of parentHeight when it is known (above 0), else of the screen height.
 */
internal fun View.computeHeight(value: String?, default: Int = ViewGroup.LayoutParams.WRAP_CONTENT, parentHeight: Int = 0): Int =
    computeSize(value, default, if (parentHeight > 0) parentHeight else resources.displayMetrics.heightPixels)

@JvmName("computeWidthOf")
internal fun computeWidth(view: View, value: String?, default: Int = ViewGroup.LayoutParams.WRAP_CONTENT) = view.computeWidth(value, default)

@JvmName("computeHeightOf")
internal fun computeHeight(view: View, value: String?, default: Int = ViewGroup.LayoutParams.WRAP_CONTENT, parentHeight: Int = 0) =
    view.computeHeight(value, default, parentHeight)

private fun computeSize(value: String?, default: Int, whole: Int): Int {
    value ?: return default
    // A percentage is taken of whole and rounded, so "50%" with whole 1080 gives 540. A bad number
    // such as "%" or "abc%" gives default.
    if (value.endsWith("%")) return value.dropLast(1).toFloatOrNull()?.let { (whole * it / 100).roundToInt() } ?: default
    // A plain number is dp, so "12" at density 2.75 gives 33 px.
    return value.toFloatOrNull()?.px?.roundToInt() ?: default
}

/**
 * A min or max size in px, 0 (no limit) when not set.
 */
internal fun getProperDimensions(view: View, value: String?, height: Int): Int = view.computeHeight(value, 0, height)

/**
 * Colours of the JSON are "#RRGGBB" or, like the web, "#RRGGBBAA"; one that cannot be parsed gives default.
 */
internal fun String?.parseColor(default: Int = Color.TRANSPARENT): Int {
    val color = this ?: return default
    return try {
        // A nine-character value is "#RRGGBBAA"; Android reads "#AARRGGBB", so the alpha pair is
        // moved to the front, and "#11223344" becomes "#44112233". Other lengths go to
        // Color.parseColor as given.
        Color.parseColor(if (color.length == 9) "#" + color.substring(7) + color.substring(1, 7) else color)
    } catch (e: Exception) {
        default
    }
}

@JvmName("parseColorOf")
internal fun parseColor(color: String?, default: Int) = color.parseColor(default)

/**
 * dp to px: 8.px and 1.5f.px as Float, 1.px() as Int.
 */
internal val Number.px: Float
    get() = toFloat() * Resources.getSystem().displayMetrics.density

/**
 * The conversion uses the system density, not a given context's, so it needs no view.
 */
internal fun Float.px(): Float = px

/**
 * Rounds to the nearest pixel: 3 dp at density 2.75 is 8.25, giving 8.
 */
internal fun Int.px(): Int = px.roundToInt()

@JvmName("pxOf")
internal fun px(dp: Int): Int = dp.px()

/**
 * Follows the SDK's language setting, not the view's own layout direction.
 */
internal fun FentenoView<*>.isRightToLeft(): Boolean =
    TextUtils.getLayoutDirectionFromLocale(Fenteno.language) == View.LAYOUT_DIRECTION_RTL

/**
 * The delay goes to DebouncedOnClickListener, and any earlier click listener on the view is
 * replaced.
 */
internal fun View.onClick(withDelay: Long, block: (View) -> Unit) = setOnClickListener(DebouncedOnClickListener(withDelay, block))

internal fun getCurrentDate(): Date = Date()
