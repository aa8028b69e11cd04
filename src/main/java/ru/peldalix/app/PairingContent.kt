/*
 * Drives device pairing by showing one of two layouts depending on the paired flag. The unpaired
 * layout collects a six-digit code, and the paired layout offers to show a code. All state comes
 * in as MutableState from the caller, which shares it with the rest of the screen. On success, the
 * pair button's coroutine flips paired, which recomposes this into the paired layout. It then
 * starts the periodic work, the IP alarm and an immediate sync, in that order.
 */
package ru.peldalix.app

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.peldalix.app.data.Store

@Composable
internal fun PairingContent(
    paired: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    store: Store,
    context: Context,
    message: MutableState<String>,
    code: MutableState<String>
) {
    if (paired.value) {
        Text("Привязан к аккаунту.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        // The click handler is built by requestCodeAction from the same shared states. It is
        // disabled while busy, so it cannot overlap a running pairing.
        OutlinedButton(
            onClick = requestCodeAction(scope, busy, store, context, paired, message),
            enabled = !busy.value
        ) { Text("Показать код") }
    } else {
        Text("Откройте кабинет на service.example, нажмите «Получить код» и введите его сюда.", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        // The number-password keyboard keeps input numeric and masked, but it does not limit the
        // length. The six-digit check below gates submission instead.
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it },
            label = { Text("Код подключения") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        // The pairing code has exactly six digits.
        val enabled = code.value.length == 6 && !busy.value
        Button(
            onClick = {
                busy.value = true
                message.value = ""
                scope.launch {
                    // Null means pairing succeeded, otherwise it is the error text.
                    val err = withContext(Dispatchers.IO) { store.pair(code.value) }
                    // Busy is reset on both the success path and the error path, re-enabling the
                    // buttons.
                    busy.value = false
                    if (err == null) {
                        paired.value = true
                        code.value = ""
                        message.value = "Телефон привязан."
                        // Background scheduling and the first sync start only after pairing has
                        // succeeded.
                        schedulePeriodic(context)
                        IpAlarm.schedule(context)
                        syncNow(context)
                    } else {
                        // The error text from pair is shown as is, and the typed code is kept so
                        // the user can retry.
                        message.value = err
                    }
                }
            },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Привязать") }
    }
}
