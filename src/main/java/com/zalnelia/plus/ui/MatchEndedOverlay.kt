/*
 * Shows a full-screen black dialog announcing that an event has finished, with a league logo or
 * sport emoji, a red "MATCH ENDED" heading, the event title and a close button. The close button
 * and the dialog's own dismiss request both call onClose. The caller holds the visibility state
 * and has to stop composing this overlay when onClose fires, because the Dialog stays up for as
 * long as it is composed. Each size and font switches between a TV value and a phone value.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.zalnelia.plus.data.EventDto
import com.zalnelia.plus.data.LeagueAssets
import com.zalnelia.plus.ui.theme.LocalIsTv
import com.zalnelia.plus.ui.theme.Red

/** Full-screen "MATCH ENDED" overlay with the league logo, the event title
 *  and a close button. */
@Composable
fun MatchEndedOverlay(
    event: EventDto,
    onClose: () -> Unit,
) {
    // Read once from the composition local and reused for every size choice below; for example,
    // the logo is 220dp when this is true and 150dp when it is false.
    val isTv = LocalIsTv.current

    // Setting usePlatformDefaultWidth to false lets the content span the whole screen; otherwise
    // the platform's dialog width would cap the fillMaxSize used below.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Box children draw in declaration order, so the glow sits behind the close button and the
        // centred column.
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Faint red glow
            Box(
                Modifier.fillMaxSize().background(
                    Brush.radialGradient(
                        colors = listOf(Red.copy(alpha = 0.08f), Color.Transparent),
                        radius = if (isTv) 1600f else 800f,
                    )
                )
            )

            // Close ✕ — top-right
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(20.dp)
                    .size(if (isTv) 60.dp else 46.dp)
                    .background(Color(0xCC141414), RoundedCornerShape(50))
                    .tvClickable(RoundedCornerShape(50)) { onClose() },
                contentAlignment = Alignment.Center,
            ) {
                Text("✕", color = Color.White, fontSize = if (isTv) 24.sp else 18.sp)
            }

            // Logo + MATCH ENDED + event title
            Column(
                Modifier.fillMaxSize().padding(30.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The lookup key is event.subtitle, so an event whose subtitle has no entry in
                // LOGOS gets null here.
                val logo = LeagueAssets.LOGOS[event.subtitle]
                // isNullOrBlank rejects both a missing entry and a blank value, so AsyncImage only
                // ever receives a non-blank model.
                if (!logo.isNullOrBlank()) {
                    AsyncImage(
                        model = logo,
                        contentDescription = null,
                        modifier = Modifier.size(if (isTv) 220.dp else 150.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // The race-car emoji appears only when sport equals "f1" exactly,
                    // case-sensitively; every other value falls back to the football emoji.
                    Text(if (event.sport == "f1") "🏎️" else "⚽", fontSize = if (isTv) 90.sp else 64.sp)
                }
                Spacer(Modifier.height(24.dp))
                Text("MATCH ENDED", color = Red, fontSize = if (isTv) 44.sp else 28.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 4.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                // The title is uppercased and drawn at half-opacity white, so it reads as
                // secondary to the red heading above.
                Text(event.title.uppercase(), color = Color.White.copy(alpha = 0.5f),
                    fontSize = if (isTv) 20.sp else 13.sp, letterSpacing = 2.sp, textAlign = TextAlign.Center)
            }
        }
    }
}
