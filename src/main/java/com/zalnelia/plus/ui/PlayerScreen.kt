/*
 * Builds the playback screen: a WebView showing the current entry, a fixed-width side list that
 * swaps that entry, and a top bar that opens one overlay panel at a time. A single AdblockClient
 * is created for the screen; its host set is filled off the main thread, and the WebView asks it
 * about every resource request. Compose state (current, sat, con) drives the AndroidView update
 * block, which reloads only when the url changes and reapplies the colour filter every time. On TV
 * the disclaimer countdown has to finish or be closed before the picture box takes focus; after
 * that, D-pad keys move the cursor, and it taps the page through the WebView captured in the
 * factory.
 */
package com.zalnelia.plus.ui

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.zalnelia.plus.data.AdblockUpdater
import com.zalnelia.plus.data.MediaItem
import com.zalnelia.plus.ui.theme.LocalIsTv
import com.zalnelia.plus.ui.theme.Mint
import com.zalnelia.plus.ui.theme.MintDim
import com.zalnelia.plus.ui.theme.NearBlack
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Plays [item]'s url in a WebView, with [sidebarItems] listed beside it to switch between. Requests
 * to ad-block hosts get an empty answer; the colour, radio and scoreboard panels open over the
 * picture, one at a time. On TV a disclaimer comes first, then a D-pad cursor taps into the page.
 */
@Composable
fun PlayerScreen(item: MediaItem, sidebarItems: List<MediaItem>, onClose: () -> Unit) {
    // Needed by the ad-block load below, which reads its lists through this context.
    val context = LocalContext.current
    val isTv = LocalIsTv.current
    // Keyed on item, so a new item from the caller resets the selection, while a pick in the side
    // list changes it without resetting.
    var current by remember(item) { mutableStateOf(item) }
    // Set by the AndroidView factory and stays null until the view exists; the cursor sends its
    // taps to whatever this holds.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Remembered so the WebView keeps the same client across recompositions; its host set starts
    // empty, so requests made before the load finishes are not blocked.
    val client = remember { AdblockClient() }
    // Saturation and contrast factors, where 1 means unchanged; the colour panel edits them, and
    // the update block reapplies them on the next recomposition.
    var sat by remember { mutableFloatStateOf(1f) }
    var con by remember { mutableFloatStateOf(1f) }
    // "color", "radio" or "scores": one panel at a time.
    var panel by remember { mutableStateOf<String?>(null) }
    // Starts true only on TV, so elsewhere the countdown effect skips its loop and ends at once.
    var showDisclaimer by remember { mutableStateOf(isTv) }
    var countdown by remember { mutableIntStateOf(5) }
    // Remembered so the cursor position survives recompositions; it gets the picture's size
    // through onSizeChanged below.
    val cursor = remember { TvCursorState() }
    // Lets the countdown effect move focus to the picture box once the disclaimer is gone.
    val pictureFocus = remember { FocusRequester() }

    // Runs once for the life of the screen; the list is read on the IO dispatcher, and the whole
    // set is replaced in a single assignment.
    LaunchedEffect(Unit) { client.hosts = withContext(Dispatchers.IO) { AdblockUpdater.loadBestList(context) } }
    // Keyed on showDisclaimer, so an early close flips the key, cancels the delay and relaunches
    // the effect with the loop skipped. Either way the disclaimer ends and, on TV, the picture box
    // takes focus so that the key handler below receives keys. For example, with no close the
    // count goes 5, 4, 3, 2, 1, 0 over five one-second delays.
    LaunchedEffect(showDisclaimer) {
        while (showDisclaimer && countdown > 0) { delay(1000); countdown-- }
        showDisclaimer = false
        if (isTv) { pictureFocus.requestFocus(); cursor.ensureIdleTimer() }
    }

    // The picture takes the width the list leaves; for instance 960 less 280 gives 680 on a TV
    // screen of that width.
    Row(Modifier.fillMaxSize().background(Color.Black)) {
        // Focusable only on TV. When it is not TV, during the disclaimer, or for any event other
        // than key down, the handler returns false, so normal focus handling gets the key.
        Box(
            Modifier.weight(1f).fillMaxHeight()
                .onSizeChanged { cursor.initCenter(it) }
                .focusRequester(pictureFocus)
                .onPreviewKeyEvent { e ->
                    if (!isTv || showDisclaimer || e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // The distance in pixels moved per press; at mdpi this is also 40 dp.
                    val step = 40f
                    // The position before the move, compared afterwards to see whether the cursor
                    // actually moved.
                    val (x, y) = cursor.x to cursor.y
                    when (e.key) {
                        Key.DirectionLeft -> cursor.move(-step, 0f)
                        Key.DirectionRight -> cursor.move(step, 0f)
                        Key.DirectionUp -> cursor.move(0f, -step)
                        Key.DirectionDown -> cursor.move(0f, step)
                        // Centre and Enter always consume the key. The cursor is shown first, then
                        // a tap is sent at its position to the current WebView, which may still be
                        // null.
                        Key.DirectionCenter, Key.Enter -> { cursor.showAndTouch(); cursor.dispatchClick(webView); return@onPreviewKeyEvent true }
                        else -> return@onPreviewKeyEvent false
                    }
                    // At an edge the cursor stays, and the key moves the focus on instead.
                    x != cursor.x || y != cursor.y
                }
                .focusable(isTv)
        ) {
            // The factory runs once and publishes the view into webView. The update block runs on
            // creation and again whenever current, sat or con changes. The view's tag holds the
            // last url loaded, so a colour change does not reload the page but a side-list pick
            // loads once. onRelease destroys the view when the screen leaves composition.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = client
                        webView = this
                    }
                },
                update = { wv ->
                    if (wv.tag != current.url) { wv.tag = current.url; wv.loadUrl(current.url) }
                    applyColor(wv, sat, con)
                },
                onRelease = { it.destroy() },
                modifier = Modifier.fillMaxSize(),
            )
            // Drawn after the WebView inside the Box, so the dot sits above the page. It is shown
            // only on TV once the cursor is ready and visible, and never during the disclaimer.
            if (isTv && cursor.ready && cursor.visible && !showDisclaimer) {
                Box(
                    Modifier.offset { IntOffset(cursor.x.toInt() - 12, cursor.y.toInt() - 12) }
                        .size(24.dp).background(Mint.copy(alpha = 0.85f), CircleShape)
                )
            }
            // An overlay across the top of the picture, with a translucent black background so the
            // page stays visible beneath it.
            Row(
                Modifier.fillMaxWidth().background(Color(0x99000000)).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlayerButton("✕", onClose)
                Text(current.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // panel holds a single id, so opening one panel replaces any other, and pressing
                // the same button again closes it.
                listOf("color" to "COLOR", "radio" to "RADIO", "scores" to "SCORES").forEach { (id, label) ->
                    PlayerButton(label) { panel = if (panel == id) null else id }
                }
            }
            // Placed at the top end, below the bar, and capped at 300 dp wide.
            val panelModifier = Modifier.align(Alignment.TopEnd).padding(top = 56.dp, start = 12.dp, end = 12.dp).widthIn(max = 300.dp)
            Box(panelModifier) {
                // Each panel gets a callback that clears panel; a null value shows nothing.
                when (panel) {
                    "color" -> ColorAdjustPanel(sat, con, { sat = it }, { con = it }, { panel = null })
                    "radio" -> RadioPanel { panel = null }
                    "scores" -> ScoreboardPanel { panel = null }
                }
            }
        }
        // 280 dp on TV and 160 dp otherwise; the TV test's expected tap position depends on the
        // 280.
        LazyColumn(Modifier.width(if (isTv) 280.dp else 160.dp).fillMaxHeight().background(NearBlack).padding(8.dp)) {
            // An entry counts as active when its url matches the playing one, not when it is the
            // same object. Tapping an entry sets current, and the update block then loads it
            // because the url no longer matches the tag.
            items(sidebarItems) { s ->
                val active = s.url == current.url
                Text(
                    s.name, color = if (active) Mint else Color.White, fontSize = if (isTv) 15.sp else 12.sp,
                    fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth()
                        .background(if (active) MintDim else Color.Transparent, RoundedCornerShape(8.dp))
                        .tvClickable(RoundedCornerShape(8.dp)) { current = s }
                        .padding(10.dp),
                )
                Spacer(Modifier.size(4.dp))
            }
        }
    }
    // Placed after the Row so it covers the whole screen; closing it early flips the key of the
    // countdown effect.
    if (showDisclaimer) TvDisclaimer(countdown) { showDisclaimer = false }
}

/**
 * A small translucent pill used for the top-bar buttons; tvClickable supplies D-pad focus and the
 * focus outline.
 */
@Composable
private fun PlayerButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier.background(Color(0x33FFFFFF), RoundedCornerShape(8.dp))
            .tvClickable(RoundedCornerShape(8.dp), onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) { Text(label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp) }
}

/** Saturation, then contrast about the middle grey, on the view's layer. */
private fun applyColor(view: View, sat: Float, con: Float) {
    // The offset that keeps mid-grey fixed, since 128 times con plus (1 − con) times 128 equals
    // 128. For example, con 1.1 gives a shift of −12.8, so 200 maps to 207.2 and 50 maps to 42.2.
    val shift = (1 - con) * 128f
    val m = ColorMatrix().apply { setSaturation(sat) }
    // A row-major 4×5 matrix: each colour row scales its own channel by con and adds the shift,
    // and the alpha row is left as it is. postConcat makes this matrix apply after the saturation
    // matrix.
    m.postConcat(ColorMatrix(floatArrayOf(con, 0f, 0f, 0f, shift, 0f, con, 0f, 0f, shift, 0f, 0f, con, 0f, shift, 0f, 0f, 0f, 1f, 0f)))
    // Paints the whole rendered WebView through a hardware layer with this filter; every update
    // call replaces the previous paint.
    view.setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply { colorFilter = ColorMatrixColorFilter(m) })
}

/** Answers a request to a listed host, or to a subdomain of one, with an empty response. */
private class AdblockClient : WebViewClient() {
    /**
     * Written from the screen's coroutine and read on the WebView's request threads, so it is
     * volatile and is only ever replaced as a whole.
     */
    @Volatile var hosts: Set<String> = emptySet()

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // With no request or no host it returns null, and the WebView loads the resource as usual.
        var host = request?.url?.host?.lowercase() ?: return null
        // Tries the full host, then each parent after the first dot. For x.ads.example.com that is
        // x.ads.example.com, then ads.example.com, then example.com, then com. A listed subdomain
        // therefore never blocks its parent.
        while (true) {
            // An empty text body stands in for the blocked resource.
            if (host in hosts) return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            // Once no dot is left, substringAfter gives an empty string and the request passes
            // through with null.
            host = host.substringAfter('.', "").ifEmpty { return null }
        }
    }
}
