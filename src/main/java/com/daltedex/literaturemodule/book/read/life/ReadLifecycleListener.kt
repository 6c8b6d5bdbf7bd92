package com.daltedex.literaturemodule.book.read.life

import androidx.lifecycle.DefaultLifecycleObserver

/** Follows the reader screen's lifecycle; every callback defaults to doing nothing. */
interface ReadLifecycleListener : DefaultLifecycleObserver
