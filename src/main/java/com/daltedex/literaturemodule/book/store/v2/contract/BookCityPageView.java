/*
 * Page-level book city contract with MvpLifecycle hooks. It picks the first city from a list and
 * opens book lists by tab, tag, label ranking or hot label, with refresh counterparts for tab
 * books and tag lists.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpLifecycle;
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity;
import com.daltedex.literaturemodule.book.store.v2.data.BookLabel;
import com.daltedex.literaturemodule.book.store.v2.data.Ranking;

import java.util.List;

public interface BookCityPageView extends MvpLifecycle {

    BookCityEntity findFirstCity(List<BookCityEntity> cityEntities);

    void showTabBooks(int channelId, int firstPage, String customData, String dataId, int dataType, int tabSource);

    /**
     * tagId is a long here, while most ids in this contract are int.
     */
    void showBookListByTag(int channelId, long tagId, int gender);

    void showLabelRanking(BookLabel bookLabel, Ranking ranking, int channelId);

    void showHotLabels(String column_title, String des, int category, long[] bookIds, int channelId);

    void refreshTabBooks(int gender, int androidType, String customData, int type);

    void refreshBookList(int channelId, long ids, int gender);

    void onTabClick(int position);


}
