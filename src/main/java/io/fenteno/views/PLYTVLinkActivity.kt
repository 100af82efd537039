/*
 * Shows a link as large centred text (the title, a blank line, then the URL) for a screen without
 * a browser. newIntent and onCreate share the "url" and "title" keys.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * A TV has no browser: a paywall link is shown with its title for the user to open elsewhere.
 */
class PLYTVLinkActivity : AppCompatActivity() {

    companion object {
        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYTVLinkActivity::class.java).putExtra("url", url).putExtra("title", title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The text view is the whole content, and nothing here finishes the activity, so Back
        // closes it.
        setContentView(TextView(this).apply {
            text = "${intent.getStringExtra("title")}\n\n${intent.getStringExtra("url")}"
            gravity = Gravity.CENTER
            textSize = 24f
        })
    }
}
