package com.daltedex.literaturemodule.book.read.util

/** Today's reading time in seconds, as counted by ReadTimeTracker (plus any debug offset). */
object ReadTimeManager {
    fun time(): Long = ReadTimeTracker.getTodayReadTime() + ReadTimeTracker.getDebugAddTime()
}
