/*
 * Shows a radio panel that loads a station list once, lets the user pick one and starts and pauses
 * playback on a player owned by the panel. The station list, the selected id, the playing flag and
 * the loading flag are Compose state, so each change recomposes the status strip, the buttons and
 * the list together. Picking a row loads that stream and starts it; the two round buttons then
 * only resume or pause that same item. The player is created once per time the panel enters
 * composition and released when it leaves.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.zalnelia.plus.data.Api
import com.zalnelia.plus.data.RadioStation
import com.zalnelia.plus.ui.theme.Grey
import com.zalnelia.plus.ui.theme.GreyLight
import com.zalnelia.plus.ui.theme.Mint
import com.zalnelia.plus.ui.theme.MintDim
import com.zalnelia.plus.ui.theme.Red

/** Inline radio panel that plays streams directly on this device with ExoPlayer. */
@Composable
fun RadioPanel(onClose: () -> Unit) {
    val context = LocalContext.current
    // The player is built once inside remember, so recompositions reuse it; it does not start on
    // its own until play() is called.
    val player = remember { ExoPlayer.Builder(context).build().apply { playWhenReady = false } }
    var stations by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
    var currentId by remember { mutableStateOf<String?>(null) }
    // The playing flag is set only by the click handlers below; nothing here reads it back from
    // the player.
    var playing by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the list is fetched once per time the panel enters composition; loading
    // clears only after Api.radio returns.
    LaunchedEffect(Unit) { stations = Api.radio(); loading = false }
    // Frees the player when the panel leaves composition; the remembered instance must not be used
    // after that.
    DisposableEffect(Unit) { onDispose { player.release() } }

    // Derived from currentId on every recomposition, so it is null until a station is picked or if
    // the id is missing from the list.
    val current = stations.firstOrNull { it.id == currentId }

    Column(
        Modifier.background(Color(0xEE000000), RoundedCornerShape(16.dp)).padding(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("RADIO", color = Mint, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            Box(Modifier.tvClickable(RoundedCornerShape(8.dp), onClick = onClose).padding(6.dp)) {
                Text("✕", color = GreyLight, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.height(12.dp))

        // Now playing strip
        Text(if (playing) "NOW PLAYING" else if (current != null) "PAUSED" else "STANDBY",
            color = if (playing) Mint else Grey, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.height(4.dp))
        Text(current?.name ?: "No station", color = Color.White, fontSize = 15.sp,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(2.dp))
        Text(current?.group ?: "Pick a station below", color = GreyLight, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)

        Spacer(Modifier.height(12.dp))
        // controls
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Play is enabled only when a station is selected and not already playing; the colours
            // use the same test so the look matches the enabled state.
            Box(
                Modifier.size(42.dp)
                    .background(if (!playing && current != null) MintDim else Color(0xFF1A1A1A), RoundedCornerShape(50))
                    .tvClickable(RoundedCornerShape(50), enabled = current != null && !playing) {
                        // Resumes the item already set by the row click; no new media item is
                        // loaded here.
                        player.play(); playing = true
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.PlayArrow, null, tint = if (current != null && !playing) Mint else Color(0xFF333333)) }
            Spacer(Modifier.width(10.dp))
            Box(
                Modifier.size(42.dp)
                    .background(if (playing) Red.copy(0.15f) else Color(0xFF1A1A1A), RoundedCornerShape(50))
                    .tvClickable(RoundedCornerShape(50), enabled = playing) {
                        // Stop calls pause(), not stop(), so the selected stream stays loaded and
                        // the play button can resume it.
                        player.pause(); playing = false
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.Stop, null, tint = if (playing) Red else Color(0xFF333333)) }
        }

        Spacer(Modifier.height(14.dp))
        Text("ALL STATIONS", color = Grey, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.height(6.dp))
        // Capped at 320dp and made scrollable, so a long station list does not push the panel
        // taller.
        Column(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
            // Order matters: loading is checked first, so the empty message appears only once the
            // fetch has finished with no stations.
            when {
                loading -> Text("Loading...", color = Grey, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
                stations.isEmpty() -> Text("No stations available", color = Grey, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
                else -> stations.forEach { s ->
                    val active = s.id == currentId
                    Row(
                        Modifier.fillMaxWidth()
                            .background(if (active) MintDim else Color.Transparent, RoundedCornerShape(8.dp))
                            .tvClickable(RoundedCornerShape(8.dp)) {
                                // Selecting a row replaces whatever item was loaded, prepares it
                                // and starts it at once, so one tap both switches and plays.
                                currentId = s.id
                                player.setMediaItem(MediaItem.fromUri(s.url))
                                player.prepare(); player.play(); playing = true
                            }
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The logo and its spacer are drawn only for a non-blank logo, so rows
                        // without one start their text at the left edge.
                        if (!s.logo.isNullOrBlank()) {
                            AsyncImage(s.logo, null, modifier = Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(Color.Black), contentScale = ContentScale.Fit)
                            Spacer(Modifier.width(10.dp))
                        }
                        // Weight 1 gives the text the remaining row width, which lets long names
                        // and groups end in an ellipsis.
                        Column(Modifier.weight(1f)) {
                            Text(s.name, color = if (active) Mint else Color.White, fontSize = 13.sp,
                                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(s.group, color = if (active) Mint else Grey, fontSize = 10.sp, letterSpacing = 1.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}
