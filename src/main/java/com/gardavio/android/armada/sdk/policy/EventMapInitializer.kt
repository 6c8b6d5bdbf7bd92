/*
 * Builds a map from every PolicyEvent to the timestamps recorded for it in the last day. The
 * timestamps are read in ascending order through the owner's content resolver.
 */
package com.gardavio.android.armada.sdk.policy

import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.TimeUnit

internal class EventMapInitializer(private val owner: PolicyManager) : () -> HashMap<PolicyEvent, LinkedList<Any>> {
    override fun invoke(): HashMap<PolicyEvent, LinkedList<Any>> {
        val map = HashMap<PolicyEvent, LinkedList<Any>>()
        PolicyEvent.values().forEach {
            map[it] = LinkedList()
            try {
                // Only rows newer than one day are read. With the time now at 90,000,000 ms, the
                // cutoff is 90,000,000 - 86,400,000 = 3,600,000.
                val selection = "timestamp>${System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1L)}"
                // A null context or resolver leaves that event's list empty. A failed query is
                // only printed, so every event still gets a key.
                owner.context?.contentResolver?.query(it.getUri(owner.context?:return@forEach), null, selection, null, "timestamp ASC")?.use { cursor ->
                    val totalCount = cursor.count
                    while (cursor.moveToNext()) {
                        map[it]?.add(cursor.getLong(cursor.getColumnIndex("timestamp")))
                        if ((map[it]?.size ?: 0) >= totalCount) break
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return map
    }
}
