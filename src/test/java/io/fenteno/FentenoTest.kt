/*
 * Base class for the Robolectric tests. Before each test it builds Fenteno with apiKey and a new
 * StandInStore, sets the Full running mode, starts the SDK and keeps the outcome in startResult.
 * After each test it logs out, closes the SDK and drains the main looper. Subclasses may override
 * apiKey, and tests wait through waitFor, which advances the main looper while it polls.
 */
package io.fenteno

import android.app.Application
import android.os.Looper
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.models.PLYError
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend
import stubs.store.StandInStore

/**
 * Starts the SDK as an app does, against the stand-in backend and a fresh stand-in store.
 */
@RunWith(RobolectricTestRunner::class)
abstract class FentenoTest {

    companion object {
        val backend: StandInBackend by lazy {
            // Started once, on first access. Its URL goes into the fenteno.api.url system property
            // before the first build.
            StandInBackend().also { System.setProperty("fenteno.api.url", it.start()) }
        }
    }

    lateinit var store: StandInStore
    val app: Application get() = RuntimeEnvironment.getApplication()

    open val apiKey = "example-key"

    @Before
    fun startFenteno() {
        // Only touches the lazy backend, so that it is running before build.
        backend
        store = StandInStore()
        Fenteno.Builder(app).apiKey(apiKey).stores(listOf(store)).build()
        Fenteno.runningMode = PLYRunningMode.Full
        var result: Pair<Boolean, PLYError?>? = null
        Fenteno.start { success, error -> result = success to error }
        waitFor { result != null }
        startResult = result
    }

    var startResult: Pair<Boolean, PLYError?>? = null

    @After
    fun closeFenteno() {
        Fenteno.userLogout()
        Fenteno.close()
        idle()
    }

    /**
     * Runs the main looper until the condition holds; background work goes on in its own threads.
     */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            // Each round advances the main looper 50 ms and sleeps 10 ms of real time so
            // background threads can progress. Past the timeout, check throws "Timed out".
            idle(50)
            Thread.sleep(10)
        }
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
