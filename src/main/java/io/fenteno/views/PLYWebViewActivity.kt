/*
 * Opens a paywall link in an in-app WebView. newIntent stores the URL and title, and onCreate sets
 * the title and loads the URL.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * A web page of a paywall link, with the link title as the activity title.
 */
class PLYWebViewActivity : AppCompatActivity() {

    companion object {
        fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYWebViewActivity::class.java).putExtra("url", url).putExtra("title", title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a URL the activity finishes before any view is set.
        val url = intent.getStringExtra("url") ?: return finish()
        title = intent.getStringExtra("title")
        // The client keeps the links followed inside this view.
        setContentView(WebView(this).apply {
            webViewClient = WebViewClient()
            loadUrl(url)
        })
    }
}
