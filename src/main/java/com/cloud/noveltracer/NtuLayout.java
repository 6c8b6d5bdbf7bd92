package com.cloud.noveltracer;

/**
 * 点击位置
 */
public enum NtuLayout {
    /**
     * Codes are two-digit, zero-padded strings, with NONE as "00".
     */
    NONE("00"),
    VERTICAL_3("01"),      // 竖版封面三列
    DOUBLE_3R("02"),       // 平版封面三列(R)
    SINGLE("03"),          // 单排
    DOUBLE_5_L("04"),      // 竖版封面五列(L)
    MULTI_1R("05"),        // 多排一列(R)
    MULTI_2R("06"),        // 多排两列(R)
    MULTI_3R("07"),        // 多排三列(R)
    BANNER("08"),          // BANNER
    XIAOLABA("09"),        // 喇叭
    READ_PAGE_CATALOG_TOP("10"), // 阅读页目录顶部
    READ_PAGE_SETTING("11"),     // 阅读页设置
    BG_CALL_READ_DIALOG("12"),   // 后台召回+是否阅读弹窗
    SHELF_BG("13"),
    SHELF_RANKING("14"),         // 书架排行榜
    SEARCH_BOX("15"),            // 搜索框
    HOT_TAGS_1V3("16"),          // 1V3推荐
    SINGLE_LINE_MORE_ROW_FALLS("17"), // 单排更多多排瀑布流
    FAST_ENTER_TAG_QUERY("18"),  // 快速进入标签查询
    TRIPLEX_ROW_NINTH("19"),     // 多排三列第九本单独处理
    BANNER_OPERATION_TITLE("20"), // banner运营标题
    VIDEO_RECOMMEND("21"),       // 视频推荐
    SINGLE_ROW_TRIPLEX_LINE("22"), // 单排三行
    /**
     * Numbering jumps from 22 to 39 here. Nothing checks that codes are unique, so a new entry
     * must pick an unused value.
     */
    XIAOLABA_NO_AD("39");        // 喇叭无广告

    private final String code;
    NtuLayout(String c) { this.code = c; }
    public final String getCode() { return code; }
}
