package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

/** The presenter of the "best new books" list: one page of a channel's new books. */
public interface NewBookBestRecommendContract extends MvpLifecycle {
    void fetchNewBookBestRecommend(int channelId, int page);
}
