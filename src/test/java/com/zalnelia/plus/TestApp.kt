/*
 * Provides test helpers shared by the UI tests. startStub runs stubs/server.js with node, reads
 * its port from the first log line and points the app's API and list properties at it. launch
 * starts MainActivity after that, and close ends it. The scenario field ties launch to close, so
 * each test should call close after launch. The extension functions count text nodes, find the
 * player's WebView and read its last loaded URL.
 */
package com.zalnelia.plus

import android.content.pm.PackageManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalnelia.plus.data.AuthStore
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Starts stubs/server.js once a run, points the app's settings at it and starts MainActivity. */
object TestApp {
    private val log = File("target/stub.log")

    fun startStub() {
        // Returns early once the property is set, as after a first call in this JVM, so later
        // launches reuse the running server.
        if (System.getProperty("zalnelia.mediaApi") != null) return
        val proc = ProcessBuilder("node", "stubs/server.js", "0").redirectErrorStream(true).redirectOutput(log).start()
        // The hook ends the node process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val until = System.currentTimeMillis() + 15_000
        // The server's first output line is read as its port. The loop waits up to 15 seconds and
        // fails early if the process exits.
        while (log.readLines().isEmpty()) {
            check(proc.isAlive && System.currentTimeMillis() < until) { "the stand-in did not start: ${log.readText()}" }
            Thread.sleep(50)
        }
        val base = "http://127.0.0.1:" + log.readLines().first().trim()
        listOf("mediaApi", "tvApi", "featureApi").forEach { System.setProperty("zalnelia.$it", base) }
        System.setProperty("zalnelia.adblockUrl", "$base/lists/hosts")
        System.setProperty("zalnelia.badgerUrl", "$base/lists/seed.json")
    }

    /** The stand-in's request lines so far. */
    fun requests(): List<String> = log.readLines().drop(1)

    /** An [id] stored first passes the gate as the app itself would after an accepted check. */
    fun launch(id: String? = null, tv: Boolean = false): ActivityScenario<MainActivity> {
        startStub()
        val app = ApplicationProvider.getApplicationContext<ZalneLiaApp>()
        // Leanback and touchscreen are set as opposites, so the app sees either a TV or a phone.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv)
        // Saved before the launch, so MainActivity finds the ID as soon as it starts.
        if (id != null) AuthStore(app).saveId(id)
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Ends the test's activity, so that nothing of it keeps the next test's UI busy. */
    fun close() { scenario?.close(); scenario = null }
}

fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().size

/** The player's WebView, or null while no player is open. */
fun ActivityScenario<MainActivity>.webView(): android.webkit.WebView? {
    var found: android.webkit.WebView? = null
    fun search(v: android.view.View) {
        // Every WebView found overwrites the previous one, so with several, the last in
        // depth-first order is returned.
        if (v is android.webkit.WebView) found = v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) search(v.getChildAt(i))
    }
    onActivity { search(it.window.decorView) }
    return found
}

/**
 * Null when no WebView exists; otherwise Robolectric's record of the last URL the WebView loaded.
 */
fun ActivityScenario<MainActivity>.loadedUrl(): String? = webView()?.let { shadowOf(it).lastLoadedUrl }
