package ru.peldalix.app.data

import android.content.*
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ru.peldalix.app.net.*

/** The app's state in SharedPreferences, each under its property's name. */
class Store(context: Context) {

    val prefs = context.getSharedPreferences("netlog", Context.MODE_PRIVATE)!!

    var token by pref("")
    var publicUid by pref("")
    var lastIp by pref("")
    var ipChanges by pref(0)
    var lastSync by pref(0L)
    var hoursSent by pref(0L)
    var lastError by pref("")
    /** Start of the last hour sent, epoch seconds. */
    var lastHour by pref(0L)

    val isPaired get() = token.isNotEmpty()

    fun clear() = prefs.edit().clear().apply()

    fun pair(code: String): String? = try {
        val answer = Api().pair(code)
        publicUid = answer.getString("uid")
        token = answer.getString("token")
        null
    } catch (e: ApiException) {
        e.message
    }

    private fun <T> pref(default: T) = object : ReadWriteProperty<Store, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Store, property: KProperty<*>) = (prefs.all[property.name] ?: default) as T

        override fun setValue(thisRef: Store, property: KProperty<*>, value: T) {
            prefs.edit().apply {
                when (value) {
                    is String -> putString(property.name, value)
                    is Int -> putInt(property.name, value)
                    is Long -> putLong(property.name, value)
                }
            }.apply()
        }
    }
}
