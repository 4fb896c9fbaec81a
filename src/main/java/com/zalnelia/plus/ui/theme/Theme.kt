/*
 * Defines the app's colours and wraps content in a dark Material 3 scheme. ZalneLiaTheme also
 * tells composables below it whether they run on a TV through LocalIsTv.
 */
package com.zalnelia.plus.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

val Mint = Color(0xFF00FF88)
/**
 * An alpha of 0x26 makes this Mint at about 15% opacity.
 */
val MintDim = Color(0x2600FF88)
val NearBlack = Color(0xFF0A0A0A)
val Panel = Color(0xFF101010)
/**
 * An alpha of 0x0F gives white at about 6% opacity, a faint line on dark panels.
 */
val Border = Color(0x0FFFFFFF)
val Grey = Color(0xFF666666)
val GreyLight = Color(0xFF999999)
val Red = Color(0xFFFF3355)
val DimText = Color(0xFF777777)
val Blue = Color(0xFF3B9EFF)
val DarkBlue = Color(0xFF0A1E5A)

/**
 * Reads false anywhere outside ZalneLiaTheme.
 */
val LocalIsTv = compositionLocalOf { false }

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Mint,
    onPrimary = Color.Black,
    background = Color.Black,
    onBackground = Color.White,
    surface = NearBlack,
    onSurface = Color.White,
)

@Composable
fun ZalneLiaTheme(isTv: Boolean, content: @Composable () -> Unit) {
    // Text and icons with no colour of their own are white on the black screens.
    CompositionLocalProvider(LocalIsTv provides isTv, LocalContentColor provides Color.White) {
        MaterialTheme(colorScheme = DarkColors, content = content)
    }
}
