package com.daltedex.literaturemodule.book.sort.presenter;

import com.daltedex.library.mvp.presenter.BasePresenter;
import com.daltedex.literaturemodule.book.ranking.RankingPresenterBase;
import com.daltedex.literaturemodule.book.ranking.SortView;

/**
 * Empty body: it adds only the RankingPresenterBase type to BasePresenter, with Object as the
 * second type argument.
 */
public final class SortPresenterImpl extends BasePresenter<SortView, Object> implements RankingPresenterBase {
}
