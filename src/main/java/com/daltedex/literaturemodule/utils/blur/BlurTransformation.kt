package com.daltedex.literaturemodule.utils.blur

/** The same blur as utils.transform.BlurTransformation. */
typealias BlurTransformation = com.daltedex.literaturemodule.utils.transform.BlurTransformation
