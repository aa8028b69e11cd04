/*
 * Per-hour, per-net rx and tx counters with no package, starting at zero.
 */
package ru.peldalix.app.collect

data class UnknownRow(
    val hour: Long, val net: Int, var rx: Long = 0, var tx: Long = 0,
)
