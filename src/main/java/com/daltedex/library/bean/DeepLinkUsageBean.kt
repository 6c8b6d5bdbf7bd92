package com.daltedex.library.bean

/** One key/value of a deep link's "usage" list, reported as a parameter of path_deeplink. */
class DeepLinkUsageBean {
    var key: String = ""
    var value: String = ""
}
