/*
 * Renders one clickable media card: a 2:3 poster area on a dark gradient, an optional language
 * badge in its top-right corner, and a caption with the name and a meta line beneath. The poster
 * area shows the remote image when a poster value is present. Otherwise it shows a placeholder
 * made of an emoji and the uppercased name. The TV flag is read once, and every size choice below
 * branches on it, so TV gets larger text and padding.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalnelia.plus.data.MediaItem
import com.zalnelia.plus.ui.theme.LocalIsTv
import com.zalnelia.plus.ui.theme.Grey
import com.zalnelia.plus.ui.theme.Mint
import com.zalnelia.plus.ui.theme.NearBlack

@Composable
fun PosterCard(item: MediaItem, onClick: () -> Unit) {
    val isTv = LocalIsTv.current
    val shape = RoundedCornerShape(12.dp)
    // clip comes before background so the dark fill is cut to the rounded corners, and the same
    // shape instance is handed to tvClickable.
    Column(
        Modifier
            .clip(shape).background(NearBlack)
            .tvClickable(shape) { onClick() }
    ) {
        // Poster area (2:3)
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                .background(Brush.linearGradient(listOf(Color(0xFF1A1A1A), Color(0xFF2A2A2A)))),
        ) {
            // isNullOrBlank treats null, an empty value and whitespace-only as no poster, so "  "
            // shows the placeholder rather than being passed to AsyncImage.
            if (!item.poster.isNullOrBlank()) {
                // Crop fills the whole 2:3 box, cutting off the edges of posters with other ratios
                // instead of letterboxing them.
                AsyncImage(
                    model = item.poster,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // The placeholder centres the emoji above the uppercased name, capped at three
                // lines with an ellipsis.
                Column(
                    Modifier.fillMaxSize().padding(10.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("🎞️", fontSize = if (isTv) 40.sp else 28.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        item.name.uppercase(),
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = if (isTv) 14.sp else 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The badge is declared after the poster content in the same Box, so it is drawn on
            // top of the image, and it is skipped when lang is blank.
            if (item.lang.isNotBlank()) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd).padding(6.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0xC7000000))
                        .padding(horizontal = 6.dp, vertical = 3.dp)
                ) {
                    Text(item.lang.uppercase(), color = Mint, fontSize = if (isTv) 12.sp else 9.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                }
            }
        }
        Column(Modifier.padding(if (isTv) 12.dp else 8.dp)) {
            Text(item.name, color = Color.White, fontSize = if (isTv) 15.sp else 11.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            // takeIf turns blank fields into null and listOfNotNull drops them, so year "2020"
            // with a blank group gives "2020" with no dangling separator. When both are blank the
            // result is empty, but the Text below is still laid out.
            val meta = listOfNotNull(item.year.takeIf { it.isNotBlank() }, item.group.takeIf { it.isNotBlank() }).joinToString(" • ")
            Text(meta, color = Grey, fontSize = if (isTv) 12.sp else 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
