package com.daltedex.library.stat

/** Callers record usage events through the shared tracker under this name too. */
typealias StatRecorder = com.daltedex.library.stat.event.EventTracker
