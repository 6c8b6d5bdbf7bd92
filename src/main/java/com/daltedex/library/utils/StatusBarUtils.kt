package com.daltedex.library.utils

/** The name some screens import for [StatusBarUtil]. */
typealias StatusBarUtils = StatusBarUtil
