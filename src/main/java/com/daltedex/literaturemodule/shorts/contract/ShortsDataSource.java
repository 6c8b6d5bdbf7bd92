package com.daltedex.literaturemodule.shorts.contract;

import com.daltedex.literaturemodule.data.db.entity.Shorts;
import com.daltedex.literaturemodule.shorts.bean.ShortsRcdBooksResp;

import io.reactivex.l;

import com.daltedex.library.base.contract.MvpModel;

public interface ShortsDataSource extends MvpModel {
    l<Shorts> getShorts(long shortId);
    l<ShortsRcdBooksResp> getShortsRecommend(long shortId);
}
