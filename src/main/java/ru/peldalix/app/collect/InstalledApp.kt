/*
 * Immutable record of one app's package, label, uid, system flag and version; versionName may be
 * null.
 */
package ru.peldalix.app.collect

data class InstalledApp(
    val pkg: String,
    val label: String,
    val uid: Int,
    val system: Boolean,
    val versionName: String?,
    val versionCode: Long,
)
