/*
 * Draws one channel as a horizontal row card with an optional logo, a one-line name and up to two
 * text badges beneath it. Every size, padding and font size switches on LocalIsTv, so the same
 * layout is larger on TV. The item's status alone decides whether the whole row is faded and
 * passed to tvClickable as disabled. ChannelCard hands each badge string to ChannelBadge, which
 * draws nothing for null or blank text.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalnelia.plus.data.MediaItem
import com.zalnelia.plus.ui.theme.GreyLight
import com.zalnelia.plus.ui.theme.LocalIsTv
import com.zalnelia.plus.ui.theme.Mint
import com.zalnelia.plus.ui.theme.MintDim
import com.zalnelia.plus.ui.theme.NearBlack

/**
 * Channel card in a row: logo, name and badges. Dimmed and not clickable when offline.
 */
@Composable
fun ChannelCard(
    item: MediaItem,
    onClick: () -> Unit
) {
    val isTv = LocalIsTv.current
    // Only the exact lowercase string "offline" counts as offline; any other status, including
    // null, leaves the card full opacity and enabled.
    val isOffline = item.status == "offline"

    // Clip comes before background so the fill follows the rounded corners. Alpha fades the logo
    // and badges along with the row. Padding comes after tvClickable, so the clickable area
    // includes it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(NearBlack)
            .alpha(if (isOffline) 0.35f else 1f)
            .tvClickable(shape = RoundedCornerShape(14.dp), enabled = !isOffline, onClick = onClick)
            .padding(if (isTv) 18.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Channel logo (if any)
        if (!item.logo.isNullOrBlank()) {
            // The black box gives every logo the same square frame; with ContentScale.Fit a wide
            // logo is scaled to fit whole and the rest shows black.
            Box(
                modifier = Modifier
                    .size(if (isTv) 58.dp else 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                AsyncImage(
                    model = item.logo,
                    contentDescription = null,
                    modifier = Modifier.padding(4.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // This spacer sits inside the logo branch, so without a logo the name starts at the
            // row's padding edge.
            Spacer(Modifier.width(if (isTv) 16.dp else 12.dp))
        }

        // Name + badges
        Column(modifier = Modifier.weight(1f)) {
            // One line with ellipsis keeps every card the same height however long the name is.
            Text(
                text = item.name,
                color = Color.White,
                fontSize = if (isTv) 18.sp else 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            Row {
                // The language is passed unchecked because ChannelBadge skips blank values itself.
                ChannelBadge(text = item.lang, accent = true)
                if (item.group.isNotBlank()) {
                    Spacer(Modifier.width(4.dp))
                    ChannelBadge(text = item.group, accent = false)
                }
            }
        }
    }
}

@Composable
private fun ChannelBadge(text: String?, accent: Boolean) {
    // Returning early emits no composable, so a missing badge takes no space.
    if (text.isNullOrBlank()) return
    val isTv = LocalIsTv.current
    // The non-accent background is a translucent white over the card.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(if (accent) MintDim else Color(0x0DFFFFFF))
            .padding(horizontal = if (isTv) 10.dp else 7.dp, vertical = if (isTv) 3.dp else 2.dp)
    ) {
        // uppercase() with no argument uses the invariant locale.
        Text(
            text = text.uppercase(),
            color = if (accent) Mint else GreyLight,
            fontSize = if (isTv) 12.sp else 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp
        )
    }
}
