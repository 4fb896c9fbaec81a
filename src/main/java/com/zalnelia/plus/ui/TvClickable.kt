/*
 * Adds D-pad-friendly clicking to any element. composed gives each use its own remembered focus
 * flag, which onFocusChanged keeps current, and the outline is part of the chain only while that
 * flag is true.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.zalnelia.plus.ui.theme.Mint

/**
 * Clickable and focusable for a D-pad, with a Mint outline of [shape] while focused. Disabled, it
 * is neither.
 */
fun Modifier.tvClickable(shape: Shape, enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // Remembered per element through composed; changing it recomposes that element, which adds or
    // drops the border.
    var focused by remember { mutableStateOf(false) }
    // Placed ahead of clickable so it observes the focus target that clickable adds. A disabled
    // clickable is not focusable, so the outline never appears on it.
    onFocusChanged { focused = it.isFocused }
        .then(if (focused) Modifier.border(2.dp, Mint, shape) else Modifier)
        .clickable(enabled = enabled, onClick = onClick)
}
