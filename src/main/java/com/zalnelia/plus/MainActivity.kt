/*
 * Runs the app as one Compose activity: onCreate checks whether the device is a TV, builds an
 * AuthStore, starts an adblock update in the background, and passes the store and TV flag to
 * AppRoot. AppRoot's navigation graph always opens on the splash route. From there it goes to the
 * gate or home route, depending on whether a stored id exists, and from home into section routes
 * keyed by a mode string. A back press on home shows an exit dialog, and confirming it runs
 * shutdownApp, which wipes WebView and cache data before ending the process.
 */
package com.zalnelia.plus

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zalnelia.plus.data.AdblockUpdater
import com.zalnelia.plus.data.AuthStore
import com.zalnelia.plus.ui.GateScreen
import com.zalnelia.plus.ui.HomeScreen
import com.zalnelia.plus.ui.SectionScreen
import com.zalnelia.plus.ui.SplashScreen
import com.zalnelia.plus.ui.tvClickable
import com.zalnelia.plus.ui.theme.GreyLight
import com.zalnelia.plus.ui.theme.NearBlack
import com.zalnelia.plus.ui.theme.Red
import com.zalnelia.plus.ui.theme.ZalneLiaTheme
import com.zalnelia.plus.util.DeviceType
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isTv = DeviceType.isTv(this)
        val authStore = AuthStore(this)
        // The update runs in lifecycleScope, so it is cancelled along with the activity;
        // composition does not wait for its result.
        lifecycleScope.launch { AdblockUpdater.maybeUpdate(applicationContext) }
        setContent { ZalneLiaTheme(isTv) { AppRoot(authStore, isTv) } }
    }
}

@Composable
private fun AppRoot(authStore: AuthStore, isTv: Boolean) {
    val nav = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showExitDialog by remember { mutableStateOf(false) }
    // remember evaluates this once, so signing in later does not change it; the gate's onSuccess
    // navigates to home itself. A null or blank id, such as "" or "  ", selects "gate".
    val startDest = remember { if (authStore.getId().isNullOrBlank()) "gate" else "home" }
    val backStackEntry by nav.currentBackStackEntryAsState()
    // backStackEntry is null until the NavHost has an entry, so atHome starts false.
    val atHome = backStackEntry?.destination?.route == "home"
    // Enabled only on home; on every other route the back press goes to the navigation back stack
    // as usual.
    BackHandler(enabled = atHome) { showExitDialog = true }
    if (showExitDialog) {
        ExitAppDialog(
            onCancel = { showExitDialog = false },
            onConfirm = { showExitDialog = false; scope.launch { shutdownApp(context) } }
        )
    }
    // startDest is used only once the splash calls onDone, so every launch passes through the
    // splash first.
    NavHost(navController = nav, startDestination = "splash") {
        composable("splash") {
            // popUpTo("splash") with inclusive removes the splash entry, so back from gate or home
            // can never return to it.
            SplashScreen(onDone = {
                nav.navigate(startDest) { popUpTo("splash") { inclusive = true } }
            })
        }
        composable("gate") {
            // Popping gate on success leaves home as the bottom entry, where the exit dialog is
            // the last step of back navigation.
            GateScreen(authStore = authStore, onSuccess = {
                nav.navigate("home") { popUpTo("gate") { inclusive = true } }
            })
        }
        // Each open pushes a new section entry above home, with the mode embedded in the route.
        composable("home") { HomeScreen(onOpen = { mode -> nav.navigate("section/$mode") }) }
        composable("section/{mode}") {
            // A missing argument falls back to "live".
            val mode = it.arguments?.getString("mode") ?: "live"
            SectionScreen(mode = mode, onBack = { nav.popBackStack() })
        }
    }
}

// Wipes WebView data and the cache directory, then terminates the whole process.
private fun shutdownApp(context: Context) {
    // This WebView exists only to reach the app's WebView data; clearCache(true) also removes disk
    // files, and the instance is destroyed afterwards. Any exception is swallowed so the process
    // still gets killed.
    try {
        WebView(context).apply {
            clearCache(true)
            clearHistory()
            clearFormData()
            destroy()
        }
    } catch (_: Exception) {}
    // A failure here is ignored so that shutdown continues.
    try { context.cacheDir?.deleteRecursively() } catch (_: Exception) {}
    try {
        (context as? Activity)?.finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    } catch (_: Exception) {
        // Reached only if one of the exit steps above throws.
        exitProcess(0)
    }
}

@Composable
private fun ExitAppDialog(onCancel: () -> Unit, onConfirm: () -> Unit) {
    // usePlatformDefaultWidth = false lets the backdrop cover the full screen; back or an outside
    // dismissal routes to onCancel, the same as STAY.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            Modifier.fillMaxSize().background(Color(0xCC000000)),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .background(NearBlack, RoundedCornerShape(20.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Exit ZALNELIA+?",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "The app will close completely.\nAre you sure?",
                    color = GreyLight,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.width(320.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The same shape goes to background and tvClickable so the fill and the click
                    // or focus outline share their corners.
                    val stayShape = RoundedCornerShape(12.dp)
                    Box(
                        Modifier
                            .weight(1f)
                            .background(Color(0x14FFFFFF), stayShape)
                            .tvClickable(onClick = onCancel, shape = stayShape)
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("STAY", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                    }
                    // A separate shape object, but the same 12dp corners as STAY.
                    val exitShape = RoundedCornerShape(12.dp)
                    Box(
                        Modifier
                            .weight(1f)
                            .background(Red, exitShape)
                            .tvClickable(onClick = onConfirm, shape = exitShape)
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("EXIT", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
                    }
                }
            }
        }
    }
}
