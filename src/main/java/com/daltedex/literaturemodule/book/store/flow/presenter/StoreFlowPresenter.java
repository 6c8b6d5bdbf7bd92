/*
 * Presenter that links StoreFlowModel, which gets refresh, empty and failure states, to
 * StoreFlowDataView, which gets books, feed modules and rank lists. bindView hands the model a
 * reference back to this presenter. Feed results come in through onFeedLoaded, which records the
 * load time and reads an experiment flag from the response. checkRefreshOnResume uses both values
 * to decide whether a refresh is due. setRefreshing and onLoadFailed wait on ActivateHelper, while
 * showEmpty goes through at once.
 */
package com.daltedex.literaturemodule.book.store.flow.presenter;

import com.daltedex.library.ezalter.EzUtil;
import com.daltedex.library.mvp.presenter.BasePresenter;
import com.daltedex.literaturemodule.book.store.flow.contract.StoreFlowDataView;
import com.daltedex.literaturemodule.book.store.flow.contract.StoreFlowResumeView;
import com.daltedex.literaturemodule.book.store.flow.contract.StoreFlowView;
import com.daltedex.literaturemodule.book.store.flow.model.StoreFlowModel;
import com.daltedex.literaturemodule.book.store.flow.model2.SearchSelectBean;
import com.daltedex.literaturemodule.book.store.flow.model2.StoreFlowResponse;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.dorvitec.business.func.record.activate.ActivateHelper;

import java.util.ArrayList;
import java.util.List;

public final class StoreFlowPresenter extends BasePresenter<StoreFlowDataView, StoreFlowView> implements StoreFlowResumeView {
    /**
     * Set only by onFeedLoaded and false until a non-null response arrives, so resume refreshes
     * stay off until then.
     */
    private boolean discoverNewEnabled;
    private long lastRefreshTime;
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private final long refreshIntervalMs = 15 * 60 * 1000L;


    @Override
    public Class<? extends StoreFlowView> getModelClass() {
        return StoreFlowModel.class;
    }

    /**
     * Does nothing when getModel() is null or is not a StoreFlowModel, since instanceof is false
     * for both.
     */
    public final void bindView() {
        StoreFlowView model = this.getModel();
        if (model instanceof StoreFlowModel) {
            ((StoreFlowModel) model).setPresenter(this);
        }
    }


    @Override
    public void setRefreshing(boolean refresh) {
        // The refresh state is handed to ActivateHelper and reaches the model only when that
        // callback's onSuccess runs, not during this call.
        ActivateHelper.INSTANCE.addCallback(new ActivateHelper.SuccessCallback() {
            @Override
            public void onSuccess() {
                // The model is looked up when the callback fires rather than captured now, so a
                // model that is null by then is skipped.
                StoreFlowView dataView = getModel();
                if (dataView != null) {
                    dataView.setRefreshing(refresh);
                }
            }
        });
    }

    @Override
    public void showEmpty() {
        // Unlike setRefreshing and onLoadFailed, this goes to the model at once, with no
        // ActivateHelper wait.
        StoreFlowView dataView = getModel();
        if (dataView != null) {
            dataView.showEmpty();
        }
    }

    /**
     * Goes to the view, not the model, and does nothing while no view is attached.
     */
    public void showRankList(List<SearchSelectBean> data) {
        StoreFlowDataView dataView = getView();
        if (dataView != null) {
            dataView.showRankList(data);
        }
    }

    @Override
    public void onLoadFailed() {
        // Deferred like setRefreshing: the model hears of the failure only inside ActivateHelper's
        // success callback.
        ActivateHelper.INSTANCE.addCallback(new ActivateHelper.SuccessCallback() {
            @Override
            public void onSuccess() {
                StoreFlowView dataView = getModel();
                if (dataView != null) {
                    dataView.onLoadFailed();
                }
            }
        });
    }


    public StoreFlowPresenter() {
    }

    // Refresh on resume only when enabled and the interval since the last load has passed
    @Override
    public void checkRefreshOnResume() {
        long currentTime = System.currentTimeMillis();
        // Example: lastRefreshTime 1000000 and now 1840000 give 840000 < 900000, so nothing
        // happens. At 1900000 the gap equals 900000 and a refresh is queued.
        if (this.discoverNewEnabled && currentTime - this.lastRefreshTime >= this.refreshIntervalMs) {
            this.setRefreshing(true);
        }

    }

    public void onFeedLoaded(StoreFlowResponse response) {
        if (response != null) {
            // Only a non-null response moves the refresh clock and the flag. A null one leaves
            // both unchanged but still reaches the view below.
            this.lastRefreshTime = System.currentTimeMillis();
            // Recomputed on every non-null response, so the flag can switch off as well as on.
            this.discoverNewEnabled = EzUtil.INSTANCE.isDivEnabledInList(response.getExpGroups(), "DIV_discover_new_0909");
        }

        StoreFlowDataView view = this.getView();
        if (view != null) {
            // A null response sends null to showBanners rather than skipping the call.
            view.showBanners(response != null ? response.getFlows() : null);
        }

    }

    public void showBooks(ArrayList<Book> bookList) {

        StoreFlowDataView view = this.getView();
        if (view != null) {
            view.showBooks(bookList);
        }

    }
}
