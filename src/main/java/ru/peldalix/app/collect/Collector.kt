package ru.peldalix.app.collect

import android.app.usage.*
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager

/** Per-app traffic and screen time by the hour (its start, in epoch seconds). */
class Collector(private val context: Context) {

    fun apps(): List<InstalledApp> {
        val pm = context.packageManager
        return pm.getInstalledPackages(0).mapNotNull { p ->
            val ai = p.applicationInfo ?: return@mapNotNull null
            InstalledApp(p.packageName, ai.loadLabel(pm).toString(), ai.uid, ai.flags and ApplicationInfo.FLAG_SYSTEM != 0, p.versionName, p.longVersionCode)
        }
    }

    fun collect(from: Long, to: Long, apps: List<InstalledApp>): Collected {
        val pkgOfUid = apps.associate { it.uid to it.pkg }
        val usage = usage(from * 1000, to * 1000)
        val traffic = LinkedHashMap<String, TrafficRow>()
        val totals = LinkedHashMap<String, TotalRow>()
        val unknown = LinkedHashMap<String, UnknownRow>()
        val nsm = context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        for (hour in from until to step 3600) for (net in intArrayOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI)) {
            nsm.querySummary(net, null, hour * 1000, (hour + 3600) * 1000).use { stats ->
                val b = NetworkStats.Bucket()
                while (stats.getNextBucket(b)) {
                    totals.getOrPut("$hour $net") { TotalRow(hour, net, screenMs = usage.filter { it.hour == hour }.sumOf { it.ms }) }
                        .apply { rx += b.rxBytes; tx += b.txBytes }
                    val pkg = pkgOfUid[b.uid]
                    if (pkg == null) unknown.getOrPut("$hour $net") { UnknownRow(hour, net) }.apply { rx += b.rxBytes; tx += b.txBytes }
                    else traffic.getOrPut("$hour $net $pkg") { TrafficRow(hour, pkg, net) }.apply {
                        rx += b.rxBytes
                        tx += b.txBytes
                        if (b.state == NetworkStats.Bucket.STATE_DEFAULT) { // в фоне
                            rxBg += b.rxBytes
                            txBg += b.txBytes
                        }
                    }
                }
            }
        }
        return Collected(traffic.values.toList(), usage, totals.values.toList(), unknown.values.toList())
    }

    /** Foreground ms per hour and package, resumed to paused. */
    private fun usage(from: Long, to: Long): List<UsageRow> {
        val rows = LinkedHashMap<String, UsageRow>()
        val since = HashMap<String, Long>()
        fun add(pkg: String, start: Long, end: Long) {
            var t = start
            while (t < end) {
                val hour = t / 3_600_000 * 3600
                val next = minOf(end, (hour + 3600) * 1000)
                rows.getOrPut("$hour $pkg") { UsageRow(hour, pkg) }.ms += next - t
                t = next
            }
        }
        val events = (context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).queryEvents(from, to)
        val e = UsageEvents.Event()
        while (events.getNextEvent(e)) when (e.eventType) {
            UsageEvents.Event.ACTIVITY_RESUMED -> since[e.packageName] = e.timeStamp
            UsageEvents.Event.ACTIVITY_PAUSED -> add(e.packageName, since.remove(e.packageName) ?: from, e.timeStamp)
        }
        since.forEach { (pkg, start) -> add(pkg, start, to) }
        return rows.values.toList()
    }
}
