package com.daltedex.library.stat

/** Callers in this package record events through the shared tracker under this name. */
typealias EventTracker = com.daltedex.library.stat.event.EventTracker
