/*
 * Adds nothing to AppCompatTextView; internal, so visible only inside its module.
 */
package io.fenteno.views.template.views

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

internal class PLYTextView(context: Context) : AppCompatTextView(context)
