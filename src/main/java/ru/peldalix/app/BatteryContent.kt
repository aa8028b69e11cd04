/*
 * Shows whether battery optimisation is off, judged by the caller-held batteryFree flag, and
 * offers a button to request background work only while it is still on. This composable never
 * writes the flag, so the caller must refresh it after the user returns.
 */
package ru.peldalix.app

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BatteryContent(
    batteryFree: MutableState<Boolean>,
    context: Context
) {
    // Reading .value here subscribes this composable, so it redraws whenever the caller updates
    // the flag.
    val free = batteryFree.value
    Text(
        text = if (free)
            "Отключена — данные приезжают вовремя."
        else
            "Включена. Данные не потеряются: приложение добирает пропущенные часы за неделю. Но приезжать они будут реже.",
        style = MaterialTheme.typography.bodyMedium
    )
    // When optimisation is already off, no button is drawn and the status text is all that shows.
    if (!free) {
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = { requestIgnoreBattery(context) }) {
            Text("Разрешить фоновую работу")
        }
    }
}
