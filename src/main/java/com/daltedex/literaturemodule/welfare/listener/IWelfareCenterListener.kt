package com.daltedex.literaturemodule.welfare.listener

/** WelfareManager keeps its listeners under this name: they are the WelfareViewListener callbacks. */
typealias IWelfareCenterListener = WelfareViewListener
