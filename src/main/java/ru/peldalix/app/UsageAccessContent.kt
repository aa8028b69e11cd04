/*
 * Reports whether usage access is granted, using a flag the caller owns. When access is missing,
 * it shows the status in the error colour and links to the system settings with instructions.
 * Nothing here updates the flag, so the caller must re-check it after the user comes back from
 * settings.
 */
package ru.peldalix.app

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun UsageAccessContent(
    usageAccess: MutableState<Boolean>,
    context: Context
) {
    val ok = usageAccess.value
    val msg = if (ok) "Выдан — сбор работает." else "Не выдан. Без него Android не отдаёт расход трафика по приложениям, и собирать нечего."
    // The error colour marks the missing grant, because without it no per-app traffic can be
    // collected.
    Text(msg, color = if (ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    // The settings button and the hint about the firmware-specific item name appear only while
    // access is not granted.
    if (!ok) {
        Spacer(Modifier.height(8.dp))
        Button(onClick = { openUsageAccessSettings(context) }) { Text("Открыть настройки доступа") }
        Text("Найдите в списке netlog и включите переключатель. На некоторых прошивках пункт называется «Доступ к данным».", style = MaterialTheme.typography.bodySmall)
    }
}
