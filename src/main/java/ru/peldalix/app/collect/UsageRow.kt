package ru.peldalix.app.collect

/** Foreground time of a package in an hour. */
data class UsageRow(val hour: Long, val pkg: String, var ms: Long = 0)
