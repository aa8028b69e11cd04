package ru.peldalix.app

import android.app.*
import android.content.*
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.work.*
import java.text.SimpleDateFormat
import java.util.*
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.*
import ru.peldalix.app.data.Store
import ru.peldalix.app.net.*
import ru.peldalix.app.work.*

internal fun syncNow(context: Context) {
    WorkManager.getInstance(context)
        .enqueueUniqueWork("sync", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(SyncWorker::class.java))
}

/** Hourly; the first run is an hour on, as pairing syncs at once. */
internal fun schedulePeriodic(context: Context) {
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "sync-periodic", ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequestBuilder<SyncWorker>(1, TimeUnit.HOURS).setInitialDelay(1, TimeUnit.HOURS).build()
    )
}

internal fun onSyncClick(context: Context) = SyncNowAction(context)()

internal fun formatTime(ms: Long): String = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(ms))

/** «Показать код»; a revoked token drops the pairing. */
internal fun requestCodeAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: Store,
    context: Context,
    paired: MutableState<Boolean>,
    message: MutableState<String>
): () -> Unit = {
    busy.value = true
    scope.launch {
        message.value = try {
            "Код подключения: " + withContext(Dispatchers.IO) { Api().requestCode(store.token) }
        } catch (e: ApiException) {
            if (e.revoked) {
                store.clear()
                paired.value = false
            }
            e.message.orEmpty()
        }
        busy.value = false
    }
}

internal fun openUsageAccessSettings(context: Context) = context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))

internal fun requestIgnoreBattery(context: Context) = context.startActivity(
    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
)

internal fun openCabinet(context: Context, publicUid: String) =
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${BuildConfig.BASE_URL}/cabinet/$publicUid")))

/** The external address check, every 15 minutes. */
object IpAlarm {

    fun schedule(context: Context) {
        val every = AlarmManager.INTERVAL_FIFTEEN_MINUTES
        val pi = PendingIntent.getBroadcast(context, 0, Intent(context, Receiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + every, every, pi)
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(IpWorker::class.java))
        }
    }
}
