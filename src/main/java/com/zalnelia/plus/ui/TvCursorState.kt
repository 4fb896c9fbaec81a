/*
 * Tracks a pointer position as Compose state over a screen. initCenter must run first: it stores
 * the screen size and centres the pointer once. move shifts the pointer inside that size and
 * records activity, which ensureIdleTimer, running in a coroutine, checks to hide the pointer.
 * dispatchClick turns the current position into a touch press and release on a WebView.
 */
package com.zalnelia.plus.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay

class TvCursorState {
    var x by mutableFloatStateOf(0f)
    var y by mutableFloatStateOf(0f)
    var visible by mutableStateOf(true)

    var screenSize by mutableStateOf(IntSize.Zero)
    var ready by mutableStateOf(false)

    /**
     * Uses uptime, so time spent in deep sleep does not count towards the idle timeout.
     */
    private var lastInteraction = SystemClock.uptimeMillis()

    fun initCenter(size: IntSize) {
        // Only the first call centres the pointer; later calls update the size but keep the
        // position, so the pointer can sit outside a smaller screen until the next move.
        if (!ready) {
            screenSize = size
            x = size.width / 2f
            y = size.height / 2f
            ready = true
        } else {
            screenSize = size
        }
    }

    fun move(dx: Float, dy: Float) {
        val margin = 24f
        // Needs a screen at least 48 px each way, or coerceIn gets an empty range and throws; for
        // example, a width of 1920 keeps x within 24..1896.
        x = (x + dx).coerceIn(margin, screenSize.width - margin)
        y = (y + dy).coerceIn(margin, screenSize.height - margin)
        showAndTouch()
    }

    fun showAndTouch() {
        visible = true
        lastInteraction = SystemClock.uptimeMillis()
    }

    private var hideJobStarted = false

    // Hides the cursor after 3 s without interaction; only the first caller runs the loop.
    suspend fun ensureIdleTimer() {
        if (hideJobStarted) return
        hideJobStarted = true
        while (true) {
            delay(500)
            if (SystemClock.uptimeMillis() - lastInteraction >= 3_000) {
                visible = false
            }
        }
    }

    fun dispatchClick(webView: WebView?) {
        webView ?: return
        val now = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)
        // The release is stamped 60 ms after the press, though both are dispatched at once.
        val up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0)
        try {
            webView.dispatchTouchEvent(down)
            webView.dispatchTouchEvent(up)
        } finally {
            // The events are recycled even if dispatch throws.
            down.recycle(); up.recycle()
        }
    }
}
