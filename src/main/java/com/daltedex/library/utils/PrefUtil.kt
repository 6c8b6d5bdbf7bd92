/*
 * Reads and writes reader and welfare flags through PreferenceStore, each under a fixed key, and
 * keeps a per-day record for the retention dialog. refreshDailyRecord has to run before
 * getRetentionShowCount on a new day, or the count read still belongs to the previous day. The
 * flag setters, putInt and getInt write or read straight through.
 */
package com.daltedex.library.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Small settings of the reader and welfare screens, kept in [PreferenceStore]. */
object PrefUtil {
    private const val KEY_V2_GIFT_THIS_SHOWN = "key_v2_gift_this_shown"
    private const val KEY_V2_GIFT_OTHER_SHOWN = "key_v2_gift_other_shown"
    private const val KEY_RETENTION_DAY = "key_retention_record_day"
    private const val KEY_RETENTION_SHOW_COUNT = "key_retention_show_count"
    private const val KEY_CHECK_IN_DISCOUNT_SHOWN = "key_check_in_discount_shown"
    private const val KEY_LUCKY_DAY_TRIGGERED = "key_lucky_day_triggered"

    @JvmStatic
    fun setCheckInDiscountShown(shown: Boolean) = PreferenceStore.putBoolean(KEY_CHECK_IN_DISCOUNT_SHOWN, shown)

    @JvmStatic
    fun setLuckyDayTriggered(triggered: Boolean) = PreferenceStore.putBoolean(KEY_LUCKY_DAY_TRIGGERED, triggered)

    /**
     * Raw access with a caller's key; a key equal to one of the constants above reads or writes
     * that same entry.
     */
    @JvmStatic
    fun putInt(key: String, value: Int) = PreferenceStore.putInt(key, value)

    @JvmStatic
    fun getInt(key: String, def: Int): Int = PreferenceStore.getInt(key, def)

    @JvmStatic
    fun setV2GiftThisShown(shown: Boolean) = PreferenceStore.putBoolean(KEY_V2_GIFT_THIS_SHOWN, shown)

    @JvmStatic
    fun setV2GiftOtherShown(shown: Boolean) = PreferenceStore.putBoolean(KEY_V2_GIFT_OTHER_SHOWN, shown)

    /** Starts a new daily record (show count 0) when the stored day is not today. */
    @JvmStatic
    fun refreshDailyRecord() {
        // Locale.US keeps this eight ASCII digits (year, month, day), whatever the device locale.
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        if (PreferenceStore.getString(KEY_RETENTION_DAY, "") != today) {
            PreferenceStore.putString(KEY_RETENTION_DAY, today)
            // The day is stored before the count is reset, so later calls on the same day leave
            // the count alone.
            PreferenceStore.putInt(KEY_RETENTION_SHOW_COUNT, 0)
        }
    }

    /** How often the retention dialog was shown on the recorded day. */
    @JvmStatic
    fun getRetentionShowCount(): Int = PreferenceStore.getInt(KEY_RETENTION_SHOW_COUNT, 0)

    /**
     * Stores the count as given; nothing here increments it or checks it against the stored day.
     */
    @JvmStatic
    fun setRetentionShowCount(count: Int) = PreferenceStore.putInt(KEY_RETENTION_SHOW_COUNT, count)
}
