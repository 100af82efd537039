/*
 * Runs ExampleActivity under Robolectric, with native graphics on a 360x720dp xhdpi screen,
 * against a local StandInBackend. The test pumps the main looper until the activity's loaded flag
 * leaves null or 20 seconds pass, then lets the paywall settle. It then prints every visible text
 * in reading order and draws the window to a PNG. The finally block always stops the backend.
 */
package io.fenteno.example

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.StandInBackend

/**
 * Starts the example app under Robolectric against the stand-in backend, prints the texts its
 * paywall shows, top to bottom, and writes a screenshot to target/example.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class ExampleRun {

    @Test
    fun run() {
        val backend = StandInBackend()
        // Set before the activity is built, so that the SDK's environment url resolves to this
        // backend.
        System.setProperty("fenteno.api.url", backend.start())
        try {
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            val deadline = System.currentTimeMillis() + 20_000
            while (activity.loaded == null && System.currentTimeMillis() < deadline) {
                // Runs the main-looper tasks due within 100 ms of simulated time; the real sleep
                // gives IO coroutines time to post their results.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                Thread.sleep(20)
            }
            // Gives about three more simulated seconds after loading so that rendering can finish.
            repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20) }
            val root = activity.window.decorView

            println("Paywall loaded: ${activity.loaded}")
            // Sorted by top, then left: a text at y=100 prints before one at y=200, whatever their
            // x.
            texts(root).sortedWith(compareBy({ it.first }, { it.second })).forEach { println(it.third) }

            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            File("target/example.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/example.png")
        } finally {
            backend.stop()
        }
    }

    private fun texts(view: View): List<Triple<Int, Int, String>> {
        // A view that is not VISIBLE hides its whole subtree. A TextView's children, if any, are
        // not walked.
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView && view.text.isNotBlank()) {
            val location = IntArray(2).also { view.getLocationOnScreen(it) }
            return listOf(Triple(location[1], location[0], view.text.toString()))
        }
        return if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }
}
