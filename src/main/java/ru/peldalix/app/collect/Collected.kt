/*
 * Holds four row lists in one value; as a data class it is compared by content and can be copied.
 */
package ru.peldalix.app.collect

data class Collected(
    val traffic: List<TrafficRow>,
    val usage: List<UsageRow>,
    val totals: List<TotalRow>,
    val unknown: List<UnknownRow>,
)
