/*
 * Shows a full-screen modal settings dialog that lists toggle features from Api.features(), lets
 * the user flip each one, and writes the choices to FeatureStore only when SAVE is pressed.
 * SettingsPanel loads the list once, fills a state map keyed by feature id, and renders one
 * FeatureRow per feature. FeatureRow keeps no state of its own: it draws the pill from the checked
 * flag it receives and reports the flipped value through onToggle, which writes back into that
 * map. SAVE, CLOSE and a dismiss request all call onClose, but only SAVE persists.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalnelia.plus.data.Api
import com.zalnelia.plus.data.AppFeature
import com.zalnelia.plus.ui.theme.Grey
import com.zalnelia.plus.ui.theme.GreyLight
import com.zalnelia.plus.ui.theme.LocalIsTv
import com.zalnelia.plus.ui.theme.Mint
import com.zalnelia.plus.ui.theme.NearBlack

/**
 * Settings dialog — fully scrollable, TV-clickable.
 * Renders all enabled features of type "toggle" returned by [Api.features].
 * Persists per-feature via [FeatureStore] on save.
 */
@Composable
fun SettingsPanel(onClose: () -> Unit) {
    val isTv = LocalIsTv.current
    // Starts true so the toggle area shows "Loading..." until the effect below has filled both
    // features and toggleState.
    var loading by remember { mutableStateOf(true) }
    var features by remember { mutableStateOf<List<AppFeature>>(emptyList()) }
    // Holds the edited values apart from FeatureStore, so closing without saving drops them; as a
    // snapshot state map, writing one entry recomposes the rows that read it.
    val toggleState = remember { mutableStateMapOf<String, Boolean>() }

    // Keyed on Unit, so the fetch runs once each time the panel enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Keeps a feature only if it is both enabled and of type "toggle"; a disabled toggle or an
        // enabled feature of another type gets no row and no map entry.
        features = Api.features().filter { it.enabled && it.type == "toggle" }
        // A stored value wins over the default: stored false with default true seeds false, and
        // f.default is used only when FeatureStore.get returns null.
        features.forEach { f ->
            toggleState[f.id] = FeatureStore.get(f.id) ?: f.default
        }
        // Cleared only after the map is seeded, so rows never render before their entries exist.
        loading = false
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Fills the whole window with a mostly opaque black scrim and centres the card on it.
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xD9000000)),
            contentAlignment = Alignment.Center,
        ) {
            // On TV the card spans 55% of the width, elsewhere the full width inside the 20dp
            // margin; verticalScroll comes after the inner padding, so content scrolls inside the
            // rounded card.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .fillMaxWidth(if (isTv) 0.55f else 1f)
                    .background(NearBlack, RoundedCornerShape(24.dp))
                    .padding(if (isTv) 32.dp else 24.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "SETTINGS",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Mint,
                    fontSize = if (isTv) 26.sp else 20.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 3.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "ZALNELIA PLUS",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Grey,
                    fontSize = if (isTv) 13.sp else 10.sp,
                    letterSpacing = 2.sp,
                )

                Spacer(Modifier.height(24.dp))

                // Feature toggles
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black, RoundedCornerShape(14.dp))
                        .padding(6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Picks one of three states: still loading, loaded with no matching features,
                    // or one row per feature.
                    if (loading) {
                        Text(
                            "Loading...",
                            modifier = Modifier.padding(16.dp),
                            color = Grey,
                            fontSize = 12.sp,
                        )
                    } else if (features.isEmpty()) {
                        Text(
                            "No features available",
                            modifier = Modifier.padding(16.dp),
                            color = Grey,
                            fontSize = 12.sp,
                        )
                    } else {
                        Column {
                            // A feature with no map entry reads as off, through the false
                            // fallback.
                            features.forEach { f ->
                                val checked = toggleState[f.id] ?: false
                                // Each toggle writes straight into toggleState, which recomposes
                                // this row with the new checked value.
                                FeatureRow(
                                    feature = f,
                                    checked = checked,
                                    onToggle = { v -> toggleState[f.id] = v },
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))

                // SAVE button
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Mint, RoundedCornerShape(12.dp))
                        .tvClickable(RoundedCornerShape(12.dp)) {
                            // Writes every entry in the map, changed or not, so each listed
                            // feature ends up stored explicitly after a save.
                            toggleState.forEach { (id, v) -> FeatureStore.set(id, v) }
                            // Called after the writes, so the dialog closes only once every value
                            // has been handed to FeatureStore.
                            onClose()
                        }
                        .padding(vertical = if (isTv) 18.dp else 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "SAVE",
                        color = Color.Black,
                        fontSize = if (isTv) 16.sp else 13.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 3.sp,
                    )
                }

                Spacer(Modifier.height(10.dp))

                // CLOSE leaves FeatureStore untouched, so any toggles changed in this session are
                // dropped.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Transparent, RoundedCornerShape(12.dp))
                        .tvClickable(RoundedCornerShape(12.dp)) { onClose() }
                        .padding(vertical = if (isTv) 14.dp else 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "CLOSE",
                        color = GreyLight,
                        fontSize = if (isTv) 14.sp else 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 2.sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws one labelled row with a pill-shaped switch; RoundedCornerShape(50) is a percentage, so the
 * pill has fully round ends. Tapping the pill calls onToggle with the opposite of checked; the row
 * does not change itself and relies on the caller to pass the new value back in.
 */
@Composable
private fun FeatureRow(
    feature: AppFeature,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    val isTv = LocalIsTv.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the width the pill does not need, keeping the pill at the
        // right edge; a long label wraps instead of pushing the pill off.
        Text(
            feature.label,
            modifier = Modifier.weight(1f),
            color = GreyLight,
            fontSize = if (isTv) 16.sp else 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(12.dp))
        // Pill-shaped ON/OFF toggle
        Row(
            modifier = Modifier
                .background(
                    if (checked) Mint else Color(0xFF333333),
                    RoundedCornerShape(50),
                )
                .tvClickable(RoundedCornerShape(50)) { onToggle(!checked) }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Text and colours both follow checked: black "ON" on mint when on, white "OFF" on
            // dark grey when off.
            Text(
                if (checked) "ON" else "OFF",
                color = if (checked) Color.Black else Color.White,
                fontSize = if (isTv) 13.sp else 11.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.5.sp,
            )
        }
    }
}
