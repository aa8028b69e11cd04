/*
 * Mutable per-hour, per-net totals of rx, tx and screen milliseconds, starting at zero.
 */
package ru.peldalix.app.collect

data class TotalRow(
    val hour: Long, val net: Int,
    var rx: Long = 0, var tx: Long = 0, var screenMs: Long = 0,
)
