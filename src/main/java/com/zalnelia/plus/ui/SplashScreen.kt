/*
 * Renders a full-screen black box with the logo drawable centred at 220 dp wide, and starts a
 * one-shot effect that hands control back after 1.5 seconds.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalnelia.plus.R
import kotlinx.coroutines.delay

/** The logo on black for a short moment, then [onDone]. */
@Composable
fun SplashScreen(onDone: () -> Unit) {
    // Keyed on Unit, so it runs once per entry into composition; if the screen leaves sooner, the
    // delay is cancelled and onDone is never called.
    LaunchedEffect(Unit) { delay(1500); onDone() }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // The content description gives screen readers a label for the logo.
        Image(painterResource(R.drawable.logo), contentDescription = "ZALNELIA+", modifier = Modifier.width(220.dp))
    }
}
