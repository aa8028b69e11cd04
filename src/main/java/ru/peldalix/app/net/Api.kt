package ru.peldalix.app.net

import java.io.IOException
import java.lang.reflect.Modifier
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.*
import ru.peldalix.app.BuildConfig
import ru.peldalix.app.collect.*
import ru.peldalix.app.data.IpChange

class ApiException(message: String, val revoked: Boolean = false) : Exception(message)

/** The backend; errors are ApiException with the text to show, revoked when it refused the token. */
class Api {

    private val http = OkHttpClient()

    fun pair(code: String): JSONObject = call("/api/pair", null, JSONObject().put("code", code))

    fun requestCode(token: String): String = call("/api/code", token, JSONObject()).getString("code")

    fun checkIp(token: String): String = call("/api/ip", token, null).optString("ip")

    fun upload(token: String, data: Collected, apps: List<InstalledApp>, ipChanges: List<IpChange>): Int =
        call("/api/upload", token, (json(data) as JSONObject).put("apps", json(apps)).put("ipChanges", json(ipChanges))).optInt("hours")

    /** Lists, and rows with their fields by name ($stable, static, is the Compose compiler's). */
    private fun json(value: Any?): Any? = when {
        value is List<*> -> JSONArray(value.map(::json))
        value?.javaClass?.name?.startsWith("ru.peldalix") != true -> value
        else -> JSONObject().apply {
            for (f in value.javaClass.declaredFields) if (!Modifier.isStatic(f.modifiers)) put(f.name, json(f.apply { isAccessible = true }.get(value)))
        }
    }

    private fun call(path: String, token: String?, body: JSONObject?): JSONObject {
        val req = Request.Builder().url(BuildConfig.BASE_URL + path)
        if (token != null) req.header("Authorization", "Bearer $token")
        if (body != null) req.post(body.toString().toRequestBody("application/json".toMediaType()))
        try {
            http.newCall(req.build()).execute().use { resp ->
                val text = resp.body!!.string()
                if (resp.isSuccessful) return JSONObject(text)
                val error = runCatching { JSONObject(text).getString("error") }.getOrNull()
                throw ApiException(error ?: "Ошибка сервера: ${resp.code}", resp.code == 401)
            }
        } catch (e: IOException) {
            throw ApiException("Нет связи с сервером.")
        }
    }
}
