/*
 * Gives each sort strategy an explicit int code.
 */
package com.gardavio.android.armada.api;

public enum LoadAdSortWay {

    SORT_WAY_DEFAULT(0),
    SORT_WAY_FOLLOW_PRIORITY(1),
    SORT_WAY_FOLLOW_PRICE(2),
    SORT_WAY_HEADER_BIDDING(3),

    /**
     * Its code is 8 while its ordinal is 4, so lookups must go through getSortWay and not
     * ordinal().
     */
    SORT_WAY_S2S_BIDDING(8)
    ;

    private int mSortWay;

    LoadAdSortWay(int sortWay) {
        mSortWay = sortWay;
    }

    public int getSortWay() {
        return mSortWay;
    }
}
