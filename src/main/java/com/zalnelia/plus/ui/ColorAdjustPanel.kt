/*
 * Draws a dark rounded panel with saturation and contrast controls that keep no state of their
 * own. The caller passes the current values in and gets each new, clamped value back through
 * onSatChange or onConChange, so the shown number changes only once the caller passes the update
 * back down. ColorAdjustPanel builds the header and two rows, RowItem lays out a label, minus
 * button, value and plus button, and AdjBtn draws each square button. Each piece reads LocalIsTv
 * to choose larger padding, fonts and sizes on TV.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnelia.plus.ui.theme.GreyLight
import com.zalnelia.plus.ui.theme.LocalIsTv
import com.zalnelia.plus.ui.theme.Mint
import com.zalnelia.plus.ui.theme.MintDim
import kotlin.math.roundToInt

/**
 * ColorAdjustPanel
 * Saturation & Contrast controls on a dark rounded panel.
 */
@Composable
fun ColorAdjustPanel(
    sat:             Float,           // 0.0–2.0
    con:             Float,           // 0.5–1.5
    onSatChange:     (Float) -> Unit,
    onConChange:     (Float) -> Unit,
    onClose:         () -> Unit,
    modifier:        Modifier = Modifier
) {
    // Each tap steps saturation by 0.1 within 0..2 and contrast by 0.05 within 0.5..1.5. The clamp
    // keeps the ends exact: contrast 1.48 + 0.05 gives 1.5, not 1.53. Labels show the value times
    // 100, rounded, so 1.25 reads "125%".
    val isTv = LocalIsTv.current
    // The 0xEE alpha leaves the panel slightly see-through. Padding comes after background, so the
    // inset stays inside the dark shape.
    Column(
        modifier = modifier
            .background(Color(0xEE000000), RoundedCornerShape(16.dp))
            .padding(if (isTv) 20.dp else 14.dp)
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "COLOR ADJUST",
                color = Mint,
                fontSize = if (isTv) 15.sp else 11.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp
            )
            // Padding is applied after tvClickable, so the 6dp around the cross is part of the tap
            // area and enlarges the close target.
            Box(
                modifier = Modifier
                    .tvClickable(RoundedCornerShape(8.dp), onClick = onClose)
                    .padding(6.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("✕", color = GreyLight, fontSize = if (isTv) 20.sp else 16.sp)
            }
        }

        // The clamps in the rows below also pull an out-of-range input back in. For example, a sat
        // of 2.3 plus 0.1 gives 2.0, so pressing plus lowers it.
        Spacer(Modifier.height(12.dp))

        // Saturation
        RowItem(
            label    = "Saturation",
            value    = "${(sat * 100).roundToInt()}%",
            onMinus  = { onSatChange((sat - 0.1f).coerceIn(0f, 2f)) },
            onPlus   = { onSatChange((sat + 0.1f).coerceIn(0f, 2f)) }
        )

        Spacer(Modifier.height(6.dp))

        // Contrast
        RowItem(
            label    = "Contrast",
            value    = "${(con * 100).roundToInt()}%",
            onMinus  = { onConChange((con - 0.05f).coerceIn(0.5f, 1.5f)) },
            onPlus   = { onConChange((con + 0.05f).coerceIn(0.5f, 1.5f)) }
        )
    }
}

/**
 * Receives its value already formatted, so it knows nothing of ranges or steps, and each button
 * just runs the lambda it is handed.
 */
@Composable
private fun RowItem(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    val isTv = LocalIsTv.current
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text(
            label.uppercase(),
            color = GreyLight,
            fontSize = if (isTv) 13.sp else 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp
        )
        Spacer(Modifier.height(6.dp))
        // The row fills the width, so SpaceBetween pins the two buttons to its ends with the value
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // − button
            AdjBtn("\u2212", onMinus)
            // Value
            Text(value, color = Color.White, fontSize = if (isTv) 20.sp else 15.sp, fontWeight = FontWeight.Black)
            // + button
            AdjBtn("+", onPlus)
        }
    }
}

@Composable
private fun AdjBtn(label: String, onClick: () -> Unit) {
    val isTv = LocalIsTv.current
    // Background and tvClickable share one 10dp rounded shape, and both come after size. This
    // makes the whole MintDim square the tap target, 56dp on TV and 42dp otherwise.
    Box(
        modifier = Modifier
            .size(if (isTv) 56.dp else 42.dp)
            .background(MintDim, RoundedCornerShape(10.dp))
            .tvClickable(RoundedCornerShape(10.dp), onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // For the minus button the label is the U+2212 minus sign passed by RowItem, not an ASCII
        // hyphen.
        Text(label, color = Mint, fontSize = if (isTv) 28.sp else 20.sp, fontWeight = FontWeight.Bold)
    }
}
