/*
 * Shows a scrollable scoreboard overlay that fetches rows from Api.scoreboard when first composed
 * and keeps replacing them on a timer while it stays in composition. The rows list and the loading
 * flag are its only state. The effect writes them, and the column below reads them to choose a
 * loading message, an empty message or one row per entry. Closing is left to the caller through
 * onClose.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalnelia.plus.data.Api
import com.zalnelia.plus.data.ScoreRow
import com.zalnelia.plus.ui.theme.Grey
import com.zalnelia.plus.ui.theme.GreyLight
import com.zalnelia.plus.ui.theme.Mint
import kotlinx.coroutines.delay

@Composable
fun ScoreboardPanel(onClose: () -> Unit) {
    // Remembered so that recomposition keeps the last fetched list. Each refresh replaces the
    // whole list rather than merging into it.
    var rows by remember { mutableStateOf<List<ScoreRow>>(emptyList()) }
    // Starts true so the first frame shows the loading text. It is cleared once after the first
    // fetch and never set back, so later refreshes don't blank the list.
    var loading by remember { mutableStateOf(true) }
    // Initial load, then refresh every 8 seconds
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the effect starts once per entry into composition and is cancelled
        // when the panel leaves, which ends the loop.
        rows = Api.scoreboard(); loading = false
        // The interval counts from the end of each fetch, so a fetch taking 2 seconds gives about
        // 10 seconds between fetch starts.
        while (true) { delay(8000); rows = Api.scoreboard() }
    }
    // ARGB value with alpha 0xEE (238 of 255), so the black is about 93% opaque.
    Column(Modifier.background(Color(0xEE000000), RoundedCornerShape(16.dp)).padding(14.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("SCOREBOARD", color = Mint, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            // tvClickable comes before padding, so the clickable area includes the 6dp inset
            // around the glyph.
            Box(Modifier.tvClickable(RoundedCornerShape(8.dp), onClick = onClose).padding(6.dp), contentAlignment = Alignment.TopStart) {
                Text("✕", color = GreyLight, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // The height cap makes a long list scroll inside the panel instead of growing it, while
        // shorter lists just wrap.
        Column(Modifier.fillMaxWidth().heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
            // Loading is checked first, so an empty first result shows the empty message only
            // after loading clears.
            when {
                loading -> Text("Loading...", color = Grey, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
                rows.isEmpty() -> Text("No session data", color = Grey, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
                else -> rows.forEach { r ->
                    Row(Modifier.fillMaxWidth().background(Color(0x0A00FF88), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // A fixed width keeps names aligned whether the label is P1 or P20.
                        Text("P${r.position}", color = Mint, fontWeight = FontWeight.Black, fontSize = 14.sp, modifier = Modifier.width(34.dp))
                        Box(Modifier.size(30.dp).background(Color(0x14FFFFFF), RoundedCornerShape(6.dp)), contentAlignment = Alignment.Center) {
                            Text("${r.driverNumber}", color = Color.White, fontWeight = FontWeight.Black, fontSize = 11.sp)
                        }
                        Spacer(Modifier.width(10.dp))
                        // The weight gives this column the width left after the fixed badges and
                        // flag, so long names are ellipsized instead of pushing the flag out.
                        Column(Modifier.weight(1f)) {
                            Text(r.driverName, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(r.teamName.uppercase(), color = Grey, fontSize = 10.sp, letterSpacing = 1.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // No flag is drawn when countryCode is null. Crop fills the 20x14 box even
                        // if the image ratio differs.
                        r.countryCode?.let { AsyncImage(model = "https://flagcdn.com/w40/${it.lowercase()}.png", contentDescription = null,
                            modifier = Modifier.size(20.dp, 14.dp).clip(RoundedCornerShape(2.dp)), contentScale = ContentScale.Crop) }
                    }
                    // Adds a 4dp gap after every row, including the last one.
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}
