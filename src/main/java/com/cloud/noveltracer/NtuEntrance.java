/*
 * Maps each source entrance to a fixed three-character numeric code. The codes run in separate
 * blocks (000–025, 041–044, 061, 081–083, 201–206, 300–302, 400, 500–520, 600–620), so ordinal()
 * cannot stand in for a code, and a new constant needs its own literal that does not clash with
 * the existing ones.
 */
package com.cloud.noveltracer;

/**
 * 来源入口
 */
public enum NtuEntrance {
    NONE("000"),
    PUSH("001"),                 // 消息推送
    BOOK_DETAIL("002"),          // 书籍详情页
    READ_FINISH("003"),          // 读完引导
    SHELF("004"),                // 书架页
    CHAPTER_END("005"),          // 章末引导
    STORE_VIDEO("006"),          // 书城视频推荐
    SHELF_LABA("007"),           // 书架喇叭推送
    STORE_BANNER("008"),         // 书城banner推荐
    STORE_EDITOR("009"),         // 书城编辑推荐
    STORE_GUESS("010"),          // 书城猜你喜欢推荐
    STORE_KOUBEI("011"),         // 书城口碑榜推荐
    STORE_MORE("012"),
    STORE_RANDOM("013"),         // 书城随机推荐
    HOT_TAG_LIST("014"),         // 热门标签流
    BOOK_LIST_DETAIL("015"),     // 书单详情页推荐流
    READING_RECORD("016"),       // 阅读记录页点击入口
    CATEGORY_MALE("017"),        // 男频分类页面
    CATEGORY_FEMALE("018"),      // 女频分类页面
    READING_INTEREST("019"),     // 阅读喜好设置
    READ_EXIT("020"),            // 退出阅读器引导页
    MAX_SIX_ONE("021"),
    MAX_SIX_TWO("022"),
    MAX_SIX_THREE("023"),
    MAX_SIX_FOUR("024"),
    MAX_SIX_FIVE("025"),
    STORE_RANKING_POPULARITY_MALE("041"),
    STORE_RANKING_POPULARITY_FEMALE("042"),
    STORE_RANKING_NEW_BOOK_MALE("043"),
    STORE_RANKING_NEW_BOOK_FEMALE("044"),
    STORE_BANNER_TOP_STICKY("061"),
    SEARCH_RESULT("081"),
    READ_PAGE_CATALOG_TOP("082"),
    READ_PAGE_SETTING("083"),
    // 排行详情页
    RANK_MALE_POPULARITY("201"),
    RANK_FEMALE_POPULARITY("202"),
    RANK_MALE_HOT_SEARCH("203"),
    RANK_FEMALE_HOT_SEARCH("204"),
    RANK_MALE_NEW_BOOK("205"),
    RANK_FEMALE_NEW_BOOK("206"),
    DETAIL_RECOMMEND_QUERY("300"),
    DETAIL_SIX_BOOK_RECOMMEND_FIRST("301"),
    DETAIL_SIX_BOOK_RECOMMEND_SECOND("302"),
    STORE_RECOMMEND_TAB_QUERY("400"),
    STORE_MALE_TAB_QUERY("500"),
    STORE_MALE_END_SECOND_PAGE("510"),
    STORE_MALE_NEW_BOOK_SECOND_PAGE("520"),
    STORE_FEMALE_TAB_QUERY("600"),
    STORE_FEMALE_END_SECOND_PAGE("610"),
    STORE_FEMALE_NEW_BOOK_SECOND_PAGE("620");

    /**
     * Kept as a String rather than an int so that leading zeros survive. For example, SHELF reads
     * "004" and not 4.
     */
    private final String code;
    NtuEntrance(String c) { this.code = c; }
    /**
     * The code is fixed per constant, so comparing codes is equivalent to comparing constants as
     * long as every literal stays unique.
     */
    public final String getCode() { return code; }
}
