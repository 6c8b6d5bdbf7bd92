package com.daltedex.literaturemodule.global.utils.log

/** The same logger as global.log.AppLogger. */
typealias AppLogger = com.daltedex.literaturemodule.global.log.AppLogger
