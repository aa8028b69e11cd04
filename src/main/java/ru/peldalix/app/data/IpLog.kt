package ru.peldalix.app.data

import android.content.Context
import android.database.sqlite.*

data class IpChange(val id: Long, val ip: String, val ts: Long)

/** External addresses seen (ts: epoch s); a change waits until sync marks it sent. */
class IpLog(context: Context) : SQLiteOpenHelper(context, "iplog.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE ip (id INTEGER PRIMARY KEY, ip TEXT, ts INTEGER, sent INTEGER DEFAULT 0)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** True only when ip differs from the last address recorded. */
    fun record(ip: String, ts: Long): Boolean = writableDatabase.use { db ->
        if (db.rawQuery("SELECT ip FROM ip ORDER BY id DESC LIMIT 1", null).use { it.moveToFirst() && it.getString(0) == ip }) return false
        db.execSQL("INSERT INTO ip (ip, ts) VALUES (?, ?)", arrayOf<Any>(ip, ts))
        true
    }

    fun pending(): List<IpChange> = readableDatabase.use { db ->
        db.rawQuery("SELECT id, ip, ts FROM ip WHERE sent = 0 ORDER BY id", null).use { c ->
            generateSequence { if (c.moveToNext()) IpChange(c.getLong(0), c.getString(1), c.getLong(2)) else null }.toList()
        }
    }

    fun markSent(changes: List<IpChange>) = writableDatabase.use { db ->
        changes.forEach { db.execSQL("UPDATE ip SET sent = 1 WHERE id = ?", arrayOf(it.id)) }
    }
}
