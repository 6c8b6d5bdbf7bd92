/*
 * Each constant names one experiment by a div key, a param key and an isAsap flag, and every
 * constant here sets that flag to false. The group value is read again from
 * EzUtil.instance.getBeanParam on every access. isControl, isExperiment and expGroup are all
 * derived from that value, and trigger reports the constant back through EzUtil.
 */
package com.daltedex.library.ezalter

/**
 * Param enum
 *
 * 用于定义一个参数对抗的唯一性
 */
enum class EzBean(val div: String, val param: String, val isAsap: Boolean = true) {
    /**
     * div:视频时长法-对照组 （科学上网）
     */
    DIV_SHORT_TEST("DIV_video_EN_1111", "div_video_EN_1111",false),

    /**
     * div:search tab展示规则测试
     */
    DIV_SEARCH_TAB("DIV_search_0723", "search_tab_show_range", false),

    /**
     * div:听书对照组
     */
    DIV_AUDIO_TEST("tts_listen_mvp_0711", "div_tts_listen_mvp_0711", false),

    /**
     * div:新用户是否拉起FB
     */
    DIV_NEW_USER_FB("DIV_new_user_FB_0806", "div_new_user_FB_0806", false),

    /**
     *  div:6968新用户引导页样式
     */
    DIV_6968_NEW_USER("DIV_6968_new_user_1029", "div_6968_new_user_1029", false),

    /**
     * div:新用户引导页0806
     */
    DIV_NEW_USER_WANGMENG("DIV_new_user_janedoe_0806", "div_new_user_janedoe_0806", false),

    /**
     * div:去trending
     */
    DIV_RM_TRENDING("DIV_discover_without_trending_0731", "div_discover_without_trending_0731", false),

    /**
     * div:24hChallengeV2
     */
    DIV_24H_CHALLENGE_V2("DIV_24_hours_reading_challenge_V2_1111", "div_24hours_reading_challenge_v2", false),

    /**
     * div:小说详情频控差异化
     */
    DIV_not_enough_0116("DIV_not_enough_0116", "param_not_enough_0116", false),
    /**
     * div:黑夜训练营承接页下载转化
     */
    DIV_nobid_undertake_1218("DIV_nobid_undertake_1218", "param_undertake_landing_1218", false);

    /**
     * Joins the div and the current value with a colon. For example, DIV_SEARCH_TAB with value "1"
     * gives "DIV_search_0723:1".
     */
    val expGroup: String
        get() = "$div:$value"

    /**
     * @return exp值
     */
    val value: String
        get() = EzUtil.instance.getBeanParam(this)


    /**
     * @return 当前用户是否是对照组
     */
    val isControl: Boolean
        get() {
            // The comparison is exact, so a value other than "0" or "1", such as an empty string,
            // makes both isControl and isExperiment false.
            return value == "0"
        }

    /**
     * @return 当前用户是否是实验组
     */
    val isExperiment: Boolean
        get() {
            return value == "1"
        }

    /**
     * EzUtil does the reporting with the whole constant, so it can read both div and param.
     */
    fun trigger() {
        EzUtil.instance.reportBean(this)
    }


}
