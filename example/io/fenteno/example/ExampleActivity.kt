/*
 * Configures the SDK with an API key and one StandInStore, starts it and, once start answers, adds
 * the "welcome" paywall fragment to a container that fills the screen. Build must run before
 * start. The callback's work is posted to the UI thread because it commits a fragment transaction.
 */
package io.fenteno.example

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import io.fenteno.ext.Fenteno
import stubs.store.StandInStore

/**
 * A host app: it builds Fenteno with its API key and its store, starts it and shows a paywall.
 */
class ExampleActivity : AppCompatActivity() {

    /**
     * Null until start answers. It then holds false when start fails, otherwise the value the
     * paywall's load callback reports; ExampleRun polls it.
     */
    var loaded: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // A generated id lets the fragment transaction target this container.
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)

        Fenteno.Builder(this)
            .apiKey("example-key")
            .stores(listOf(StandInStore()))
            .build()
        Fenteno.start { success, error ->
            runOnUiThread {
                if (!success) {
                    println("Fenteno could not start: ${error?.message}")
                    loaded = false
                    return@runOnUiThread
                }
                val fragment = Fenteno.presentationFragment("welcome", callbackLoaded = { loaded = it }) ?: return@runOnUiThread
                supportFragmentManager.beginTransaction().add(container.id, fragment).commit()
            }
        }
    }
}
