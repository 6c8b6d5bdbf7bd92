/*
 * Groups the audio player's constant tables as nested enums: player states, sleep-timer choices,
 * playback speeds, prompt sounds and error categories. The enums hold no state. TIMER and SPEED
 * also turn their entries into display strings in declaration order, so a position in those lists
 * matches the entry's ordinal.
 */
package com.daltedex.literaturemodule.audio.utils

import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R

class AudioConst {
    /**
     * 播放器状态
     */
    enum class STATE {
        IDLE,           // 空闲,未初始化
        INITIALIZED,    // 初始化资源
        PREPARED,       // 准备就绪
        STARTED,        // 播放中
        PAUSED,         // 暂停
        COMPLETED,      // 播放完成
        STOPPED,        // 停止
        ERROR,          // 错误
    }

    /**
     * 定时停止
     */
    enum class TIMER(val duration: Int, val content: Int) {
        /**
         * Entries with a non-positive duration are special modes whose content is a string
         * resource id; the positive ones keep a plain number in content, and their duration is
         * sixty times it.
         */
        UNTIMED(-1, R.string.joy_audio_018),
        END_CHAPTER(-2, R.string.joy_audio_019),
        TIMING_10(600, 10),
        TIMING_30(1800, 30),
        TIMING_60(3600, 60),
        TIMING_120(7200, 120),
        TIMING_180(10800, 180);

        companion object {
            /**
             * Builds one label per entry in ordinal order: positive durations format their number
             * into a shared template string, and the others load the text of their resource id.
             */
            fun getLabels(): List<String> {
                val list = mutableListOf<String>()
                values().forEach {
                    if (it.duration > 0) {
                        list.add(ResUtils.formatString(R.string.joy_reader_029, it.content))
                    } else {
                        list.add(ResUtils.getString2(it.content))
                    }
                }
                return list
            }
        }

        /**
         * Gives a resource-free tag: the two special modes map to fixed words and the rest to
         * their number, so TIMING_30 yields "30".
         */
        fun getUsage(): String {
            return when (this) {
                UNTIMED -> "unlimited"
                END_CHAPTER -> "end"
                else -> this.content.toString()
            }
        }
    }

    enum class SPEED(val rate: Float, val content: String, val resId: Int) {
        SLOW_2(0.5f, "0.5x", R.drawable.audio_page_speed_0_5),
        SLOW_1(0.75f, "0.75x", R.drawable.audio_page_speed_0_75),
        NORMAL(1.0f, "1.0x", R.drawable.audio_page_speed_1),
        FAST_1(1.25f, "1.25x", R.drawable.audio_page_speed_1_25),
        FAST_2(1.5f, "1.5x", R.drawable.audio_page_speed_1_5),
        FAST_3(1.75f, "1.75x", R.drawable.audio_page_speed_1_75),
        FAST_4(2f, "2.0x", R.drawable.audio_page_speed_2);

        companion object {
            fun getContentList(): List<String> {
                val list = mutableListOf<String>()
                values().forEach {
                    list.add(it.content)
                }
                return list
            }
        }
    }

    /**
     * 提示音
     */
    enum class VOICE(val rawId: Int, val duration: Long) {
        PAY_UNLOCK(R.raw.audio_pay_unlock, 6000L),
        PAY_PURCHASE(R.raw.audio_pay_purchase, 5000L),
        CHAPTER_ONGOING(R.raw.audio_chapter_ongoing, 7000L),
        CHAPTER_COMPLETED(R.raw.audio_chapter_completed, 4000L),
        ERROR_NET(R.raw.audio_error_net, 6000L),
        ERROR_OTHER(R.raw.audio_error_other, 4000L)
    }

    enum class ERROR {
        OTHER,
        SERVICE,
        NETWORK,
        RESOURCE,
        PLAYER,
    }
}
