/*
 * Wraps syncNow(context) as a reusable () -> Unit callback.
 */
package ru.peldalix.app

import android.content.Context

internal class SyncNowAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        syncNow(context)
    }
}
