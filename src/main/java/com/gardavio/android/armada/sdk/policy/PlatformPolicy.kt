/*
 * Holds one platform's limits as parsed from the policy config. These are the request interval,
 * request counts per time window, click and impression caps, and the fast-click thresholds. Every
 * field starts at zero.
 */
package com.gardavio.android.armada.sdk.policy

class PlatformPolicy {
    /** 相同场景两次请求间隔，单位毫秒*/
    var placementRequestLimitTime = 0L
    /** x times/x time(ms), 如[1/1000ms] */
    val requestLimits = mutableListOf<RequestLimit>()
    /** 该群子下点击频次限制*/
    var clickTimesLimit = 0
    /** 该群子下曝光频次限制*/
    var impressionTimesLimit = 0
    /** 限时多久后无效点击*/
    var fastClickTimeLimit = 0L
    /** fastClickTimeLimit时间内的快速点击次数限制*/
    var fastClickTimes = 0

    class RequestLimit {
        var times = 0
        var duration = 0L

        override fun toString(): String {
            return "$times/$duration"
        }
    }

    override fun toString(): String {
        // Each limit is padded with spaces inside brackets. For example, limits 1/1000 and 5/60000
        // print as [ 1/1000  5/60000 ].
        val ext = StringBuilder().apply {
            requestLimits.forEach {
                append(" ${it.times}/${it.duration} ")
            }
        }.run { "[$this]" }
        return "fastClickTimeLimit $fastClickTimeLimit, fastClickTimes: $fastClickTimes, placementRequestLimitTime: $placementRequestLimitTime, impressionTimesLimit: $impressionTimesLimit, clickTimesLimit: $clickTimesLimit," +
                "requestLimits: $ext"
    }
}
