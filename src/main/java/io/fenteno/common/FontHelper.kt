/*
 * Turns weight names from paywall JSON into typefaces derived from a TextView's current one. It
 * also loads an app's custom font from assets or resources off the main thread.
 */
package io.fenteno.common

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object FontHelper {
    /**
     * Keys are lowercase without separators, matching how weightOf normalises input; unknown names
     * and "italic" resolve to 400.
     */
    private val weights = mapOf(
        "thin" to 100, "extralight" to 200, "ultralight" to 200, "light" to 300, "regular" to 400, "normal" to 400,
        "medium" to 500, "semibold" to 600, "bold" to 700, "extrabold" to 800, "heavy" to 800, "black" to 900
    )

    /**
     * A weight of the JSON ("bold", "semi_bold", "700"...) as a number; "italic" is a regular italic.
     */
    private fun weightOf(weight: String): Int =
        weight.toIntOrNull() ?: weights[weight.lowercase().replace("_", "").replace("-", "")] ?: 400

    /**
     * Android P and later.
     */
    fun getTypeFace(weight: String, view: TextView): Typeface =
        Typeface.create(view.typeface, weightOf(weight), weight == "italic")

    fun getTypeFaceBeforeAndroidP(weight: String, view: TextView): Typeface = Typeface.create(
        view.typeface,
        when {
            // Before P only the four style constants exist. "italic" is checked first; otherwise
            // weights of 600 and up become BOLD and the rest NORMAL.
            weight == "italic" -> Typeface.ITALIC
            weightOf(weight) >= 600 -> Typeface.BOLD
            else -> Typeface.NORMAL
        }
    )

    /**
     * The app's font of this name: assets fonts/<name>.ttf or .otf, else a font resource; null when
     * the app has none.
     */
    suspend fun applyFont(name: String, context: Context): Typeface? = withContext(Dispatchers.IO) {
        // Tries ttf, then otf, in assets; a missing asset throws, is caught, and the next is
        // tried. Only then is the name sanitised for a font resource ("My Font" becomes my_font),
        // and an identifier of 0 means there is none.
        listOf("ttf", "otf").firstNotNullOfOrNull {
            runCatching { Typeface.createFromAsset(context.assets, "fonts/$name.$it") }.getOrNull()
        } ?: context.resources.getIdentifier(name.lowercase().replace(Regex("[^a-z0-9_]"), "_"), "font", context.packageName)
            .takeIf { it != 0 }?.let { ResourcesCompat.getFont(context, it) }
    }
}
