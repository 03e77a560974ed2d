package ru.ixdaza.mdm.utils

import android.content.Context

/**
 * Process-wide map that holds, per package name, the context, metadata string and command id of a
 * launch deferred for later. A second add for the same package replaces the earlier entry.
 */
object PendingLaunchQueue {
    private val pendingLaunches = mutableMapOf<String, Triple<Context, String, Int>>()

    fun add(packageName: String, context: Context, metaData: String, commandId: Int) {
        pendingLaunches[packageName] = Triple(context, metaData, commandId)
    }

    /**
     * Unlike get, this also clears the entry.
     */
    fun remove(packageName: String): Triple<Context, String, Int>? {
        return pendingLaunches.remove(packageName)
    }

    fun get(packageName: String): Triple<Context, String, Int>? {
        return pendingLaunches[packageName]
    }
}
