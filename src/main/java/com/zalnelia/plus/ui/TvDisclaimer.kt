/*
 * Draws a full-screen dimmed overlay with a centred card that lists remote-control keys, a dismiss
 * button and an auto-close notice. The caller owns both the countdown value and the dismissal. The
 * card only shows the number it is given, and it calls onDismiss when the button is activated
 * through tvClickable. DisclaimerRow gives every key/label pair the same fixed widths, so the
 * labels line up in one column.
 */
package com.zalnelia.plus.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnelia.plus.ui.theme.Grey
import com.zalnelia.plus.ui.theme.GreyLight
import com.zalnelia.plus.ui.theme.Mint
import com.zalnelia.plus.ui.theme.MintDim
import com.zalnelia.plus.ui.theme.NearBlack

@Composable
fun TvDisclaimer(
    countdown: Int,
    onDismiss : () -> Unit
) {
    val alpha by animateFloatAsState(1f, tween(400), label = "disclaimerAlpha")

    // The alpha modifier wraps the whole overlay, so the scrim and the card fade together.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(alpha)
            .background(Color(0xE6000000)),
        contentAlignment = Alignment.Center
    ) {
        // The padding before the background keeps the card 32dp from the screen edges. The padding
        // after it spaces the content inside the rounded card. Swapping their order would change
        // which area gets painted.
        Column(
            modifier = Modifier
                .padding(32.dp)
                .background(NearBlack, RoundedCornerShape(24.dp))
                .padding(horizontal = 40.dp, vertical = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Icon circle
            Box(
                modifier = Modifier
                    .width(64.dp)
                    .height(64.dp)
                    .background(MintDim, RoundedCornerShape(50)),
                contentAlignment = Alignment.Center
            ) {
                Text("🎮", fontSize = 32.sp)
            }

            Spacer(Modifier.height(24.dp))

            Text(
                "TV CONTROLS ENABLED",
                color = Mint,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 3.sp
            )

            Spacer(Modifier.height(8.dp))

            // This 1dp divider uses alpha 0x1A (26/255, about 10%) white. The same divider appears
            // again below the key rows.
            Box(modifier = Modifier.width(220.dp).height(1.dp)
                .background(Color(0x1AFFFFFF)))

            Spacer(Modifier.height(20.dp))

            DisclaimerRow("\u27a1\ufe0f \u2b05\ufe0f \u2b06\ufe0f \u2b07\ufe0f", "Move cursor")
            Spacer(Modifier.height(10.dp))
            DisclaimerRow("⭕ OK",           "Click at cursor")
            Spacer(Modifier.height(10.dp))
            DisclaimerRow("🔙 Back",        "Exit player")

            Spacer(Modifier.height(20.dp))
            Box(modifier = Modifier.width(220.dp).height(1.dp)
                .background(Color(0x1AFFFFFF)))
            Spacer(Modifier.height(20.dp))

            // The same 12dp shape goes to both background and tvClickable. Padding comes last in
            // the chain, so the area tvClickable wraps includes the padding around the text, not
            // just the text.
            Box(
                modifier = Modifier
                    .background(Mint, RoundedCornerShape(12.dp))
                    .tvClickable(RoundedCornerShape(12.dp), onClick = onDismiss)
                    .padding(horizontal = 32.dp, vertical = 14.dp)
            ) {
                Text(
                    "GOT IT",
                    color      = Color.Black,
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 3.sp
                )
            }

            Spacer(Modifier.height(16.dp))

            // The countdown is shown exactly as passed, including zero or negative values. Nothing
            // here decrements it or closes the overlay.
            Text(
                "Auto-closing in ${countdown}...",
                color    = Grey,
                fontSize = 11.sp,
                letterSpacing = 1.sp
            )
        }
    }
}

/**
 * The row is fixed at 280dp and the key column takes 110dp. That leaves 170dp for the label.
 */
@Composable
private fun DisclaimerRow(keys: String, label: String) {
    Row(
        modifier              = Modifier.width(280.dp),
        verticalAlignment    = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(keys, color = Color.White, fontSize = 16.sp, modifier = Modifier.width(110.dp))
        Text(label, color = GreyLight, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold)
    }
}
