/*
 * Snapshots device and session details together with a caller-supplied list of motion events into
 * one serializable record, storing each scalar value as a string. The constructor fills every
 * field. Locale, IP, time zone, timestamp, network type, carrier code, battery level and screen
 * size come from platform and helper calls, while type, mes and mlen come from the caller. The
 * record is marked suspicious when any supplied event carries keyword 1.
 */
package com.dorvitec.business.anticheat

import android.content.Context
import android.text.TextUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorvitec.business.utils.CarrierInfo
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.io.Serializable
import java.util.Locale
import java.util.TimeZone

class AtData(context: Context, type: Int, mes: ArrayList<MotionEventInfo>, mlen: Int): Serializable {

    //区域语言
    lateinit var le: String

    //ip地址
    lateinit var ip: String

    //时区
    lateinit var tz: String

    //时间戳
    lateinit var ts: String

    //网络方式
    lateinit var nt: String

    //上报类型
    lateinit var type: String

    //用户滑动事件
    lateinit var mes: ArrayList<MotionEventInfo>

    //是否可疑
    lateinit var is_s: String

    //mnc
    lateinit var mnc: String

    //电量百分比
    lateinit var cap: String

    //横向分辨率
    lateinit var sx: String

    //纵向分辨率
    lateinit var sy: String

    lateinit var mlen: String

    init {
        try {
            le = Locale.getDefault().language + "-" + Locale.getDefault().country
            ip = NetworkUtils.getIpAddress()
            // Integer division truncates the offset to whole hours, e.g. 19800000 ms (+5:30) gives
            // 5, and rawOffset ignores daylight saving.
            var rawOffset = TimeZone.getDefault().rawOffset / (1000 * 3600)
            // Negative offsets keep their own minus sign, so -18000000 ms becomes "utc-5"; zero
            // goes to the else branch and gives "utc0".
            if (rawOffset > 0) {
                tz = "utc+$rawOffset"
            } else {
                tz = "utc$rawOffset"
            }
            ts = System.currentTimeMillis().toString()
            nt = NetworkUtils.getNetworkType(context)
            this.type = type.toString()
            is_s = "0"

            this.mes = mes
            // Stops at the first event with keyword 1, which is the value buildEventInfo stores
            // when the call stack names performClick, spider or crawler.
            for (motionEvent in mes) {
                if (motionEvent.keyword == 1) {
                    is_s = "1"
                    break
                }
            }
            var simOperator = CarrierInfo.getSimOperator(wwkk.app())
            // TextUtils.isEmpty covers both null and empty, so mnc ends up as an empty string in
            // either case.
            mnc = if (TextUtils.isEmpty(simOperator)) {
                ""
            } else {
                simOperator
            }
            // This is the raw EXTRA_LEVEL value from the battery broadcast, or -1 when none could
            // be read.
            cap = WKBaseBatteryReceiver.BatteryLevel.getLevel().toString()
            this.sx = Utils.getScreenWidth(wwkk.app()).toString()
            this.sy = Utils.getScreenHeight(wwkk.app()).toString()
            this.mlen = mlen.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            wwkk.usage().record("exception_create_uploadinfo", "1")
        }
    }

    override fun toString(): String {
        return "UploadInfo{" +
                "\n le='" + le + '\'' +
                "\n ip='" + ip + '\'' +
                "\n tz='" + tz + '\'' +
                "\n ts=" + ts +
                "\n nt='" + nt + '\'' +
                "\n type=" + type +
                "\n is_s=" + is_s +
                "\n cap=" + cap +
                "\n mnc=" + mnc +
                "\n sx=" + sx +
                "\n sy=" + sy +
                "\n mlen=" + mlen +
                "\n mes=" + mes +
                "\n}"
    }
}
