/*
 * Shows a full-screen gate that collects an ID, checks it with Api.auth on a coroutine, and on
 * success stores it through authStore.saveId before calling onSuccess. Three remembered states
 * drive the screen: the typed id, a busy flag that disables the button and swaps its label, and an
 * optional error message shown under the button. The button's click is the only path into submit;
 * the rest of the layout just reads and writes these states.
 */
package com.zalnelia.plus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalnelia.plus.R
import com.zalnelia.plus.data.Api
import com.zalnelia.plus.data.AuthStore
import com.zalnelia.plus.ui.theme.Border
import com.zalnelia.plus.ui.theme.Grey
import com.zalnelia.plus.ui.theme.Mint
import com.zalnelia.plus.ui.theme.Red

import kotlinx.coroutines.launch

@Composable
fun GateScreen(authStore: AuthStore, onSuccess: () -> Unit) {
    // Kept uppercase and at most 32 characters by the field's onValueChange; it is trimmed only
    // when sent and saved, so surrounding spaces remain visible in the field.
    var id by remember { mutableStateOf("") }
    // Set at the start of a request and reset only on failure, so after a successful check the
    // button stays disabled and keeps showing the verifying label.
    var busy by remember { mutableStateOf(false) }
    // Null hides the message; each new submit clears it so an old failure is not shown while a
    // fresh check runs.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Returns at once for blank input or while a request is in flight, so at most one auth request
    // runs at a time even if a click slips past the disabled button.
    fun submit() {
        if (id.isBlank() || busy) return
        busy = true; error = null
        scope.launch {
            // Runs in the composition's scope, so if the screen leaves composition mid-request the
            // coroutine is cancelled and neither branch below runs.
            val ok = Api.auth(id.trim())
            // Saving comes before onSuccess, so the stored ID is already in place when control
            // leaves this screen.
            if (ok) { authStore.saveId(id.trim()); onSuccess() }
            else { error = "✕ Invalid ID"; busy = false }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Image(painter = painterResource(R.drawable.logo), contentDescription = "ZALNELIA+", modifier = Modifier.width(200.dp))
            Spacer(Modifier.height(10.dp))
            Text("BY ALEX MORGAN", color = Grey, fontSize = 11.sp, letterSpacing = 3.sp)
            Spacer(Modifier.height(44.dp))
            Text("JOIN TO OUR SERVICE", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Spacer(Modifier.height(6.dp))
            Text("ADD YOUR ID TO CONTINUE", color = Grey, fontSize = 11.sp, letterSpacing = 3.sp)
            Spacer(Modifier.height(28.dp))
            // Example: typing "ab cd" stores "AB CD", and pasting 40 characters keeps the first
            // 32. The keyboard capitalization option is only a hint; uppercase() is what enforces
            // it.
            OutlinedTextField(
                value = id, onValueChange = { id = it.uppercase().take(32) },
                modifier = Modifier.fillMaxWidth().border(1.5.dp, Border, RoundedCornerShape(14.dp)),
                textStyle = TextStyle(color = Color.White, fontWeight = FontWeight.Medium, letterSpacing = 4.sp, textAlign = TextAlign.Center),
                placeholder = { Text("YOUR ID", color = Grey) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                singleLine = true, shape = RoundedCornerShape(14.dp)
            )
            Spacer(Modifier.height(16.dp))
            // enabled = !busy and the busy check in submit both block repeat requests; while
            // disabled, the button keeps its mint color at 60% alpha.
            Button(
                onClick = { submit() }, modifier = Modifier.fillMaxWidth().height(56.dp), enabled = !busy,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Mint, contentColor = Color.Black, disabledContainerColor = Mint.copy(alpha = 0.6f))
            ) { Text(if (busy) "VERIFYING..." else "ACCESS", fontWeight = FontWeight.Black, letterSpacing = 3.sp) }
            // The spacer is added only together with the error text, so no gap is left when there
            // is no error.
            error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = Red, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(28.dp))
            TextButton(onClick = { }) {}
        }
    }
}
