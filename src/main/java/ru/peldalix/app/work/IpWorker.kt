package ru.peldalix.app.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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
