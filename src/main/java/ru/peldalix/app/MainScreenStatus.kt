package ru.peldalix.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.peldalix.app.data.Store

// Блок статуса на главном экране.
class MainScreenStatus(
    private val lastSync: MutableState<Long>,
    private val hoursSent: MutableState<Long>,
    private val lastIp: MutableState<String>,
    private val ipChanges: MutableState<Int>,
    private val ipPending: MutableState<Int>,
    private val lastError: MutableState<String>,
    private val context: Context,
    private val store: Store,
) {
    
    /**
     * Reading each state's value here makes the block recompose when any of them changes.
     */
    @Composable
    operator fun invoke() {
        // A lastSync of zero or below counts as never synced and shows the placeholder instead of
        // a formatted time.
        Text(
            if (lastSync.value > 0L) "Последняя: ${formatTime(lastSync.value)}" else "Ещё не было.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Отправлено часов: ${hoursSent.value}",
            style = MaterialTheme.typography.bodySmall,
        )
        // Внешний адрес и его смены показываются, только если адрес уже известен.
        if (lastIp.value.isNotEmpty()) {
            Text(
                "Внешний адрес: ${lastIp.value}" +
                    if (ipChanges.value > 0) " (смен: ${ipChanges.value})" else "",
                style = MaterialTheme.typography.bodySmall,
            )
            // Pending changes are shown only inside the known-address block, so a nonzero count
            // stays hidden while lastIp is empty.
            if (ipPending.value > 0) {
                Text(
                    "Смен ждут отправки: ${ipPending.value}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // An empty lastError means no error, so nothing is drawn.
        if (lastError.value.isNotEmpty()) {
            Text(
                lastError.value,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = {
                    onSyncClick(context)
                },
            ) { Text("Синхронизировать сейчас") }
            // publicUid is read from store when the button is clicked, not when the row is
            // composed.
            TextButton(onClick = {
                openCabinet(
                    context,
                    store.publicUid
                )
            }) { Text("Открыть в ЛК ↗") }
        }
    }
}
