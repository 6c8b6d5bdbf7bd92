/*
 * Builds tracking codes and models for the tracer library. buildNtuCode joins a channel code, an
 * entrance code, a layout code and a three-character base-36 position, and the channel code is
 * looked up once and then kept in a static field. The model getters pick a fixed query id by app
 * language, and the id generators hash the account token together with the current time.
 */
package com.daltedex.literaturemodule.utils;

import android.content.Context;
import android.text.TextUtils;

import com.cloud.noveltracer.NtuModel;
import com.cloud.noveltracer.NtuModelBuilder;
import com.cloud.noveltracer.NtuRequestBuilder;
import com.daltedex.dialer.base.account.AccountUtil;
import com.daltedex.library.core2.DeviceInfoHolder;
import com.daltedex.library.utils.HashUtils;
import com.daltedex.library.utils.LanguageManager;
import com.daltedex.literaturemodule.commercial.util.CommercialUtil;

import java.util.HashMap;

public class Ntu {
    /**
     * Empty means not yet resolved; resolveChannelCode fills it with a non-empty value.
     */
    private static String cachedChannelCode = "";

    /**
     * Builds models for pages 1 through length under a query id chosen by language; any language
     * other than the two checked shares the last id.
     */
    public static HashMap<Integer, NtuModel> getNtuModels(int length) {
        String cid;
        if (LanguageManager.isEnglish()) {
            cid = "6192009000";
        } else if (LanguageManager.isSpanish()) {
            cid = "6192033000";
        } else {
            cid = "6192011000";
        }
        NtuRequestBuilder builder = NtuModelBuilder.Factory.newRequest();
        builder.withQuery(cid);
        builder.addPageRange(1, length);
        return builder.buildModels();
    }

    /**
     * Uses the same language split as getNtuModels, with its own three ids.
     */
    public static String getChannelId() {
        if (LanguageManager.isEnglish()) {
            return "6192041001";
        }
        return LanguageManager.isSpanish() ? "6192042001" : "6192043001";
    }

    /**
     * Uses one fixed query id for every language, at index 1.
     */
    public static NtuModel getSingleNtuModel() {
        String cid = "6192044000";
        NtuModelBuilder builder = NtuModelBuilder.Factory.createFromQuery(cid);
        builder.withIndex(1);
        return builder.build();
    }

    /**
     * Reads the channel code once and caches it. A failed read is swallowed, and an empty result
     * or the literal text "null" is replaced by "61", which is then cached too.
     */
    private static String resolveChannelCode() {
        if (TextUtils.isEmpty(cachedChannelCode)) {
            try {
                Context context = DeviceInfoHolder.getInstance().getContext();
                cachedChannelCode = CommercialUtil.getChannelCode(context);
            } catch (Exception e) {
            }
        }
        if (cachedChannelCode.equals("null") || TextUtils.isEmpty(cachedChannelCode)) {
            cachedChannelCode = "61";
        }
        return cachedChannelCode;
    }

    /**
     * Always returns three base-36 characters: zero or below gives 000, 5 gives 005 and 40 gives
     * 014. Larger values keep their last three characters, so 46656 (1000) gives 000.
     */
    private static String toBase36Suffix(int num) {
        if (num <= 0) {
            return "000";
        }
        String result = Integer.toString(num, 36);
        if (result.length() == 1) {
            return "00" + result;
        } else if (result.length() == 2) {
            return "0" + result;
        } else if (result.length() == 3) {
            return result;
        } else {
            return result.substring(result.length() - 3);
        }
    }

    /**
     * @Description : 推荐面板类型code
     */
    public enum Layout {
        NONE("00"),

        VERTICAL_3("01"),
        DOUBLE_3R("02"),
        SINGLE("03"),
        DOUBLE_5_L("04"),
        MULTI_1R("05"),
        MULTI_2R("06"),
        MULTI_3R("07"),
        BANNER("08"),
        XIAOLABA("09"),

        INFINITE("17"),

        WIDGET("28"),
        RECOMMEND("30");

        /**
         * Two characters per layout, placed after the entrance code in buildNtuCode.
         */
        final String code;

        Layout(String c) {
            code = c;
        }
    }

    /**
     * @Description : 入口类型code
     */
    public enum Entrance {
        PUSH("001"),
        BOOK_DETAIL("002"),
        READ_FINISH("003"),
        SHELF("004"),
        CHAPTER_END("005"),

        STORE_VIDEO("006"),

        SHELF_LABA("007"),
        STORE_BANNER("008"),
        STORE_EDITOR("009"),
        STORE_GUESS("010"),
        STORE_KOUBEI("011"),
        STORE_MORE("012"),
        STORE_RANDOM("013"),

        HOT_TAG_LIST("014"),
        BOOK_LIST_DETAIL("015"),

        READING_RECORD("016"),
        CATEGORY_MALE("017"),
        CATEGORY_FEMALE("018"),
        READING_INTEREST("019"),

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

        RANK_MALE_POPULARITY("201"),
        RANK_FEMALE_POPULARITY("202"),
        RANK_MALE_HOT_SEARCH("203"),
        RANK_FEMALE_HOT_SEARCH("204"),
        RANK_MALE_NEW_BOOK("205"),
        RANK_FEMALE_NEW_BOOK("206"),

        NOVEL_WIDGET("092");

        /**
         * Three characters per entrance, placed right after the channel code in buildNtuCode.
         */
        final String code;

        Entrance(String c) {
            code = c;
        }
    }

    /**
     * Hashes the token, the current time in milliseconds, "__" and both codes, so the hashed text
     * changes from one millisecond to the next.
     */
    public static String generateTrackingId(Entrance entrance, Ntu.Layout layout) {
        return HashUtils.hash(AccountUtil.getToken() + System.currentTimeMillis() + "__" + entrance.code + layout.code);
    }

    /**
     * Same scheme, with caller content in place of the codes and no separator.
     */
    public static String generateHashedId(String content) {
        return HashUtils.hash(AccountUtil.getToken() + System.currentTimeMillis() + content);
    }

    /**
     * With channel code 61, SHELF, SINGLE and position 3, the result is 6100403003.
     */
    public static String buildNtuCode(Entrance entrance, Layout layout, int position) {
        return resolveChannelCode() + entrance.code + layout.code + toBase36Suffix(position);
    }

    /** The ntu a campaign book's splash reports with: the single-book channel's. */
    public static String getCampBookNtu() {
        return getSingleNtuModel().getNtu();
    }

    /** A fresh session id for a shown item of this ntu (as the read recorder makes them). */
    public static String sidFrom(String ntu) {
        // A null ntu is passed on as an empty string.
        return com.cloud.noveltracer.NtuUtilKt.createNtuId(ntu == null ? "" : ntu);
    }
}
