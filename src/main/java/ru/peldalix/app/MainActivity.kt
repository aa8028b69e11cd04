package ru.peldalix.app

import android.app.AppOpsManager
import android.content.SharedPreferences
import android.os.*
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.*
import ru.peldalix.app.data.*
import ru.peldalix.app.ui.NetlogTheme
import ru.peldalix.app.update.Updater

class MainActivity : ComponentActivity() {

    private val store by lazy { Store(this) }
    private val paired = mutableStateOf(false)
    private val busy = mutableStateOf(false)
    private val message = mutableStateOf("")
    private val code = mutableStateOf("")
    private val lastSync = mutableStateOf(0L)
    private val hoursSent = mutableStateOf(0L)
    private val lastIp = mutableStateOf("")
    private val ipChanges = mutableStateOf(0)
    private val ipPending = mutableStateOf(0)
    private val lastError = mutableStateOf("")
    private val usageAccess = mutableStateOf(false)
    private val batteryFree = mutableStateOf(false)
    private val update = mutableStateOf<Updater.Latest?>(null)

    /** The workers write the store: the screen follows. */
    private val onStoreChange = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store.prefs.registerOnSharedPreferenceChangeListener(onStoreChange)
        lifecycleScope.launch(Dispatchers.IO) { update.value = Updater.fetchNewer() }
        val status = MainScreenStatus(lastSync, hoursSent, lastIp, ipChanges, ipPending, lastError, this, store)
        val context = this
        setContent {
            NetlogTheme {
                Surface {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                        update.value?.let { Button(onClick = { Updater.download(context, it) }) { Text("Скачать netlog ${it.versionName}") } }
                        Block("Синхронизация") { status() }
                        Block("Привязка") {
                            PairingContent(paired, busy, rememberCoroutineScope(), store, context, message, code)
                            Text(message.value)
                        }
                        Block("Доступ к статистике") { UsageAccessContent(usageAccess, context) }
                        Block("Экономия батареи") { BatteryContent(batteryFree, context) }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        paired.value = store.isPaired
        lastSync.value = store.lastSync
        hoursSent.value = store.hoursSent
        lastIp.value = store.lastIp
        ipChanges.value = store.ipChanges
        ipPending.value = IpLog(this).pending().size
        lastError.value = store.lastError
        val ops = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        usageAccess.value = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName) == AppOpsManager.MODE_ALLOWED
        batteryFree.value = (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)
    }
}

@Composable
private fun Block(title: String, content: @Composable () -> Unit) = Column(Modifier.padding(bottom = 20.dp)) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    content()
}
