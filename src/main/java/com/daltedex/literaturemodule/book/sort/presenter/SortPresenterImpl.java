package com.daltedex.literaturemodule.book.sort.presenter;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.library.mvp.model.DefaultModel;
import com.daltedex.library.mvp.presenter.BasePresenter;
import com.daltedex.literaturemodule.book.ranking.RankingPresenterBase;
import com.daltedex.literaturemodule.book.ranking.SortView;

/**
 * It adds only the RankingPresenterBase type to BasePresenter; it has no model of its own, so the
 * default model stands in.
 */
public final class SortPresenterImpl extends BasePresenter<SortView, MvpModel> implements RankingPresenterBase {
    @Override
    public Class<? extends MvpModel> getModelClass() {
        return DefaultModel.class;
    }
}
