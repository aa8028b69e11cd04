package ru.peldalix.app.update

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.peldalix.app.BuildConfig

/**
 * Авто-обновление самого приложения netlog.
 *
 * Запрашивает JSON с данными последней версии. Если `versionCode` свежее установленного —
 * качаем APK через системный DownloadManager.
 */
object Updater {

    private const val TAG = "netlog.update"
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    data class Latest(val versionCode: Int, val versionName: String, val apkUrl: String)

    /** Возвращает данные свежей версии, если она строго новее установленной, иначе null. */
    fun fetchNewer(): Latest? {
        return try {
            val req = Request.Builder()
                .url("${BuildConfig.UPDATE_URL}/api/latest?pkg=ru.peldalix.app")
                .header("User-Agent", "netlog/Android")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val json = JSONObject(body)
                val code = json.getInt("versionCode")
                val name = json.optString("versionName", "")
                val apk = json.optString("apk")
                val latest = Latest(code, name, apk)
                if (latest.versionCode <= BuildConfig.VERSION_CODE || latest.apkUrl.isBlank()) null
                else latest
            }
        } catch (e: Exception) {
            Log.w(TAG, "проверка обновления не удалась: ${e.message}")
            null
        }
    }

    /** Ставит загрузку APK системным DownloadManager'ом. */
    fun download(context: Context, latest: Latest) {
        val req = DownloadManager.Request(Uri.parse(latest.apkUrl))
            .setTitle("netlog ${latest.versionName}")
            .setDescription("Загрузка обновления")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "netlog.apk")
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(req)
    }
}
