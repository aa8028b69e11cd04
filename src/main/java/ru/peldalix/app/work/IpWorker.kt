package ru.peldalix.app.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.peldalix.app.collect.Collector
import ru.peldalix.app.data.IpLog
import ru.peldalix.app.data.Store
import ru.peldalix.app.net.Api
import ru.peldalix.app.net.ApiException

private const val TAG = "netlog.ip"

/**
 * Проверяет внешний IP через API. Смена IP ведётся ЛОКАЛЬНО (история).
 */
class IpWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = Store(applicationContext)
        if (!store.isPaired) return@withContext Result.success() // ещё не привязаны

        try {
            val ip = Api().checkIp(store.token)
            if (ip.isNotEmpty()) {
                val changed = IpLog(applicationContext).record(ip, System.currentTimeMillis() / 1000)
                if (changed) {
                    store.lastIp = ip
                    store.ipChanges = store.ipChanges + 1
                }
            }
            Result.success()
        } catch (e: ApiException) {
            if (e.revoked) store.clear() // токен отозван → снимаем привязку
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "проверка адреса: $e")
            Result.success()
        }
    }
}

/** Sends the full hours since the last one sent (a week at most) and the address changes waiting. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = Store(applicationContext)
        if (!store.isPaired) return@withContext Result.success() // ещё не привязаны

        val now = System.currentTimeMillis() / 1000
        val to = now - now % 3600
        val ipLog = IpLog(applicationContext)
        try {
            val collector = Collector(applicationContext)
            val apps = collector.apps()
            val data = collector.collect(maxOf(store.lastHour + 3600, to - 7 * 24 * 3600), to, apps)
            val changes = ipLog.pending()
            val hours = Api().upload(store.token, data, apps, changes)
            ipLog.markSent(changes)
            store.lastHour = maxOf(store.lastHour, to - 3600)
            store.hoursSent += hours
            store.lastError = ""
            store.lastSync = System.currentTimeMillis()
        } catch (e: Exception) {
            if (e is ApiException && e.revoked) store.clear() // токен отозван → снимаем привязку
            else store.lastError = e.message ?: e.toString()
        }
        Result.success()
    }
}
