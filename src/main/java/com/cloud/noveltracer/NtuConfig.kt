/*
 * Holds the report endpoints, which callers may reassign, and the fixed strings the builders use
 * as unset defaults and as source-path and source-type values.
 */
package com.cloud.noveltracer

/**
 * NTU 配置
 */
object NtuConfig {
    //--------------------数据埋点环境 开始--------------------
    //数据上报地址
    @JvmStatic
    var reportUrl = "https://reader.example/doReader/crs_novel_log/v1"
    //搜索行为上报地址
    @JvmStatic
    var searchUrl = "https://reader.example/crs_data/search_log/v1"
    //--------------------数据埋点环境 结束--------------------


    val emptyValue = ""
    //--------------------数据埋点规则 开始--------------------
    val txtType = "TXT"
    /**
     * The builders choose PUSH and TXT when the entrance is NtuEntrance.PUSH, and EMBEDDED and
     * TUWEN otherwise.
     */
    val tuwenType = "TUWEN"
    val embeddedType = "EMBEDDED"
    val pushType = "PUSH"

    //--------------------数据埋点规则 结束--------------------

    val pathNovelV1 = "path_novel_v1"
    val pathSearchV1 = "path_search_v1"
    val pathNovelDetail = "path_novel_detail"

}
