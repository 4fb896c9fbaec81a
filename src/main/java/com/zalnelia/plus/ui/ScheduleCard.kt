/*
 * Draws one schedule entry as one of three card layouts, picked from the event's sport and
 * subtitle, with its start time shown as a 12-hour clock in a fixed zone. Every layout handles a
 * tap by status: a live event with streams opens its first stream through onWatch, an ended event
 * calls onEnded, and an upcoming event does nothing. All three reuse StatusBadge and WatchButton
 * and read LocalIsTv to switch between larger TV sizes and smaller phone sizes.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import com.zalnelia.plus.data.EventStatus
import com.zalnelia.plus.data.EventUI
import com.zalnelia.plus.data.LeagueAssets
import com.zalnelia.plus.data.StreamDto
import com.zalnelia.plus.ui.theme.Blue
import com.zalnelia.plus.ui.theme.DarkBlue
import com.zalnelia.plus.ui.theme.Grey
import com.zalnelia.plus.ui.theme.LocalIsTv
import com.zalnelia.plus.ui.theme.Mint
import com.zalnelia.plus.ui.theme.NearBlack
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * One card for the schedule. Football with a league banner → banner card,
 * F1 → F1 banner card, everything else → a plain card. [onWatch] opens the
 * player for a live event, [onEnded] is called when an ended event is tapped.
 */
@Composable
fun ScheduleCard(
    item: EventUI,
    onWatch: (StreamDto) -> Unit,
    onEnded: () -> Unit
) {
    val ev = item.raw
    // The formatter is rebuilt only when ev.start changes. It always formats in Asia/Dhaka rather
    // than the device zone, with US AM/PM text; a start of 0 (midnight UTC) shows as "06:00 AM".
    val timeStr = remember(ev.start) {
        SimpleDateFormat("hh:mm a", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("Asia/Dhaka") }
            .format(Date(ev.start))
    }
    // This is null when the subtitle has no banner entry, and that sends football events past the
    // first branch below.
    val banner = LeagueAssets.BANNERS[ev.subtitle]

    // Branch order matters: a football event without a banner drops to the F1 test and then to
    // PlainCard. An event whose subtitle is "Formula 1" takes the F1 layout whatever its sport.
    when {
        ev.sport == "football" && banner != null ->
            FootballBannerCard(item, banner, timeStr, onWatch, onEnded)
        // F1BannerCard draws nothing at all if the "Formula 1" banner entry is missing.
        ev.sport == "f1" || ev.subtitle == "Formula 1" ->
            F1BannerCard(item, timeStr, onWatch, onEnded)
        else -> PlainCard(item, timeStr, onWatch, onEnded)
    }
}

// =============================================================================
//  FOOTBALL banner card: league banner, both teams with logos, league • time.
//  Champions League gets a light overlay with dark-blue text.
// =============================================================================
@Composable
private fun FootballBannerCard(
    item: EventUI, bannerUrl: String, timeStr: String,
    onWatch: (StreamDto) -> Unit, onEnded: () -> Unit
) {
    val ev = item.raw
    val isUcl = ev.subtitle == "Champions League"
    val isTv = LocalIsTv.current
    // The title is split at the first " vs ", so "A vs B" gives "A" and "B", and "A vs B vs C"
    // gives "A" and "B vs C". With no separator, the home side gets the whole title and the away
    // side is blank, because the fallback is "".
    val homeName = ev.title.substringBefore(" vs ").trim()
    val awayName = ev.title.substringAfter(" vs ", "").trim()

    // The Champions League card gets a light white wash that thickens towards the bottom to suit
    // its dark-blue text; other leagues darken towards black behind white text.
    val overlay = if (isUcl) {
        Brush.verticalGradient(
            0f to Color(0x0DFFFFFF),
            0.6f to Color(0x59FFFFFF),
            1f to Color(0x8CFFFFFF)
        )
    } else {
        Brush.verticalGradient(
            0f to Color(0x26000000),
            1f to Color(0xD9000000)
        )
    }
    val textColor = if (isUcl) DarkBlue else Color.White
    // Secondary text is the main text colour at 85% opacity.
    val subColor = (if (isUcl) DarkBlue else Color.White).copy(alpha = 0.85f)
    val heightDp = if (isTv) 210.dp else 170.dp
    val nameSize = (if (isTv) 18 else 11).sp
    val logoSize = if (isTv) 46.dp else 30.dp

    // Children are drawn in order, so the banner sits at the back, then the overlay, the status
    // bar and the content on top.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heightDp)
            .clip(RoundedCornerShape(14.dp))
            .background(NearBlack)
            .tvClickable(RoundedCornerShape(14.dp)) {
                // A live event with an empty stream list ignores the tap, which matches the Watch
                // button not being shown.
                when (item.status) {
                    EventStatus.LIVE -> if (ev.streams.isNotEmpty()) onWatch(ev.streams.first())
                    EventStatus.ENDED -> onEnded()
                    else -> Unit
                }
            }
    ) {
        AsyncImage(bannerUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Box(Modifier.fillMaxSize().background(overlay))
        // Status accent bar on the left edge.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .width(3.dp)
                .background(
                    when (item.status) {
                        // This when has no else, so it compiles only while these three values
                        // cover EventStatus. A new status needs a branch here, in the other two
                        // bars and in StatusBadge.
                        EventStatus.LIVE -> Mint
                        EventStatus.ENDED -> Grey
                        EventStatus.UPCOMING -> Blue
                    }
                )
        )
        Column(Modifier.fillMaxSize().padding(if (isTv) 24.dp else 16.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Home side: name then logo, pushed towards the centre.
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(homeName.uppercase(), color = textColor, fontSize = nameSize,
                        fontWeight = FontWeight.Black, letterSpacing = 1.2.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The spacer sits inside let, so a team with no logo leaves no gap beside its
                    // name.
                    ev.homeLogo?.let {
                        Spacer(Modifier.width(8.dp))
                        AsyncImage(it, null, Modifier.size(logoSize), contentScale = ContentScale.Fit)
                    }
                }
                Text("VS", Modifier.padding(horizontal = 10.dp), color = subColor,
                    fontSize = if (isTv) 14.sp else 9.sp, fontWeight = FontWeight.Black)
                // Away side: logo then name.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    ev.awayLogo?.let {
                        AsyncImage(it, null, Modifier.size(logoSize), contentScale = ContentScale.Fit)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(awayName.uppercase(), color = textColor, fontSize = nameSize,
                        fontWeight = FontWeight.Black, letterSpacing = 1.2.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            Spacer(Modifier.height(10.dp))

            // The line reads as the uppercased league, a bullet, then the time, for example
            // "PREMIER LEAGUE • 08:30 PM".
            Text("${ev.subtitle.uppercase()} \u2022 $timeStr", Modifier.fillMaxWidth(),
                color = subColor, fontSize = if (isTv) 14.sp else 11.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                textAlign = TextAlign.Center)

            // This weighted spacer takes the leftover height and pushes the badge row to the
            // bottom of the fixed-height card.
            Spacer(Modifier.weight(1f))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                StatusBadge(item, isUcl)
                // The button needs the same two conditions as the card tap, so it never calls
                // first() on an empty list.
                if (item.status == EventStatus.LIVE && ev.streams.isNotEmpty()) {
                    WatchButton(isUcl) { onWatch(ev.streams.first()) }
                }
            }
        }
    }
}

// =============================================================================
//  FORMULA 1 banner card: F1 banner, race title, time • series.
// =============================================================================
@Composable
private fun F1BannerCard(
    item: EventUI, timeStr: String,
    onWatch: (StreamDto) -> Unit, onEnded: () -> Unit
) {
    val ev = item.raw
    // This returns before anything is drawn, so the card is empty when the banner entry is absent.
    val banner = LeagueAssets.BANNERS["Formula 1"] ?: return
    val isTv = LocalIsTv.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (isTv) 160.dp else 130.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(NearBlack)
            .tvClickable(RoundedCornerShape(14.dp)) {
                when (item.status) {
                    EventStatus.LIVE -> if (ev.streams.isNotEmpty()) onWatch(ev.streams.first())
                    EventStatus.ENDED -> onEnded()
                    else -> Unit
                }
            }
    ) {
        AsyncImage(banner, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Darken the left side so the text stays readable.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Color(0xB3000000),
                    0.6f to Color(0x26000000),
                    1f to Color(0x26000000)
                )
            )
        )
        // With no align modifier this bar sits at the Box's default top-start; it still spans the
        // full height through fillMaxHeight.
        Box(
            Modifier
                .fillMaxHeight()
                .width(3.dp)
                .background(
                    when (item.status) {
                        EventStatus.LIVE -> Mint
                        EventStatus.ENDED -> Grey
                        EventStatus.UPCOMING -> Blue
                    }
                )
        )
        Column(
            Modifier.fillMaxSize().padding(if (isTv) 24.dp else 16.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // The text is held to 65% of the width, inside the left part that the gradient
            // darkens.
            Column(Modifier.fillMaxWidth(0.65f)) {
                Text(ev.title, color = Color.White,
                    fontSize = if (isTv) 22.sp else 14.sp, fontWeight = FontWeight.Black,
                    lineHeight = (if (isTv) 28 else 18).sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
                // The time comes before the series here, the reverse of the football card's order.
                Text("$timeStr \u2022 ${ev.subtitle}",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = if (isTv) 14.sp else 11.sp,
                    fontWeight = FontWeight.SemiBold)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // F1 and plain cards always pass false, so they use the default palette.
                StatusBadge(item, false)
                if (item.status == EventStatus.LIVE && ev.streams.isNotEmpty()) {
                    WatchButton(false) { onWatch(ev.streams.first()) }
                }
            }
        }
    }
}

// =============================================================================
//  GENERIC card (cricket / other / leagues without a banner)
// =============================================================================
@Composable
private fun PlainCard(
    item: EventUI, timeStr: String,
    onWatch: (StreamDto) -> Unit, onEnded: () -> Unit
) {
    val ev = item.raw
    val isTv = LocalIsTv.current
    // This card has no fixed height, so it grows with its text. The padding comes after the click
    // modifier, so the padded edge is part of the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(NearBlack)
            .tvClickable(RoundedCornerShape(14.dp)) {
                when (item.status) {
                    EventStatus.LIVE -> if (ev.streams.isNotEmpty()) onWatch(ev.streams.first())
                    EventStatus.ENDED -> onEnded()
                    else -> Unit
                }
            }
            .padding(if (isTv) 22.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The bar has a fixed height because a Row child cannot fill a height that the row has not
        // set.
        Box(
            Modifier
                .width(3.dp)
                .height(if (isTv) 90.dp else 70.dp)
                .background(
                    when (item.status) {
                        EventStatus.LIVE -> Mint
                        EventStatus.ENDED -> Grey
                        EventStatus.UPCOMING -> Blue
                    }
                )
        )
        Spacer(Modifier.width(12.dp))
        // The weighted column takes all the width left over, which pushes the Watch button to the
        // end of the row.
        Column(Modifier.weight(1f)) {
            Text(ev.title, color = Color.White,
                fontSize = (if (isTv) 20 else 13).sp, fontWeight = FontWeight.Bold,
                lineHeight = (if (isTv) 26 else 17).sp)
            Spacer(Modifier.height(4.dp))
            Text("${ev.subtitle} \u2022 $timeStr", color = Grey,
                fontSize = if (isTv) 14.sp else 11.sp)
            Spacer(Modifier.height(8.dp))
            StatusBadge(item, false)
        }
        if (item.status == EventStatus.LIVE && ev.streams.isNotEmpty()) {
            WatchButton(false) { onWatch(ev.streams.first()) }
        }
    }
}

// =============================================================================
//  Shared pieces
// =============================================================================

/** "LIVE" / "ENDED" / "IN 1h 5m" badge; [isUcl] switches to the dark-blue palette. */
@Composable
private fun StatusBadge(item: EventUI, isUcl: Boolean) {
    // The time is read during composition, so the countdown changes only when this badge
    // recomposes, not on a timer.
    val now = System.currentTimeMillis()
    val isTv = LocalIsTv.current
    val (label, bg, fg) = when (item.status) {
        EventStatus.LIVE -> Triple(
            "LIVE",
            if (isUcl) DarkBlue else Mint,
            if (isUcl) Color.White else Color.Black
        )
        EventStatus.ENDED -> Triple(
            "ENDED",
            if (isUcl) DarkBlue.copy(alpha = 0.05f) else Color(0x0AFFFFFF),
            if (isUcl) DarkBlue.copy(alpha = 0.55f) else Grey
        )
        EventStatus.UPCOMING -> {
            // Integer division drops leftover seconds. A start 65 min 30 s away gives 3,930,000 /
            // 60,000 = 65, which becomes 1h and 5m, so "IN 1h 5m". At 45 minutes it shows "IN
            // 45m". If the start has passed while the status is still UPCOMING, the clamp gives
            // "IN 0m".
            val mins = ((item.raw.start - now) / 60000).coerceAtLeast(0L).toInt()
            val hrs = mins / 60
            val mm = mins % 60
            val countdown = (if (hrs > 0) "${hrs}h " else "") + "${mm}m"
            Triple(
                "IN $countdown",
                if (isUcl) DarkBlue.copy(alpha = 0.1f) else Blue.copy(alpha = 0.12f),
                if (isUcl) DarkBlue else Blue
            )
        }
    }
    // Padding comes after the background, so the tinted pill includes the space around the label.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bg)
            .padding(horizontal = if (isTv) 14.dp else 10.dp, vertical = if (isTv) 7.dp else 5.dp)
    ) {
        Text(label, color = fg, fontSize = (if (isTv) 13 else 10).sp,
            fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
    }
}

/** "WATCH" button; dark blue with white text on UCL cards, white with black text otherwise. */
@Composable
private fun WatchButton(isUcl: Boolean, onClick: () -> Unit) {
    val isTv = LocalIsTv.current
    // The button has its own click modifier inside a card that is clickable too. On a live card
    // both routes call onWatch with the same first stream.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (isUcl) DarkBlue else Color.White)
            .tvClickable(RoundedCornerShape(8.dp)) { onClick() }
            .padding(horizontal = if (isTv) 22.dp else 14.dp, vertical = if (isTv) 10.dp else 7.dp)
    ) {
        // The text colour is the reverse of the background chosen above, so the label always
        // contrasts with the button.
        Text("WATCH", color = if (isUcl) Color.White else Color.Black,
            fontSize = (if (isTv) 14 else 11).sp,
            fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
    }
}
