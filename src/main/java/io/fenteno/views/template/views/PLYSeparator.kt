package io.fenteno.views.template.views

import android.content.Context
import android.view.View

/**
 * A line drawn by its background colour; SeparatorView sizes it.
 */
internal class PLYSeparator(context: Context) : View(context)
