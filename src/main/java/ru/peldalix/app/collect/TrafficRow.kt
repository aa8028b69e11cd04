/*
 * Per-hour, per-package, per-net rx/tx counters plus Bg counterparts; all start at zero and can be
 * added to.
 */
package ru.peldalix.app.collect

data class TrafficRow(
    val hour: Long, val pkg: String, val net: Int,
    var rx: Long = 0, var tx: Long = 0, var rxBg: Long = 0, var txBg: Long = 0,
)
