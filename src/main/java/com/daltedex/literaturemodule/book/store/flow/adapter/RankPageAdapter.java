/*
 * Makes one holder per item type for a paged rank module and keeps each holder in a map, so
 * callers can later fetch the bound StoreFlowRankPageView by that type. Each RankPageHolder
 * supplies the view_store_rank_page layout. When bound, it finds view_rank_page in the given view
 * and passes it the item's rank module, position and module name.
 */
package com.daltedex.literaturemodule.book.store.flow.adapter;

import android.view.View;

import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModuleItem;
import com.daltedex.literaturemodule.book.store.flow.model2.FlowRankItem;
import com.daltedex.literaturemodule.book.store.flow.view.StoreFlowRankPageView;
import com.stx.xhb.androidx.binder.a_2;
import com.stx.xhb.androidx.binder.b_2;

import java.util.HashMap;

public final class RankPageAdapter implements a_2<b_2<FlowModuleItem>> {
    /**
     * Keyed by the itemType given to a; a repeated key replaces the older holder.
     */
    private final HashMap<Integer, RankPageHolder> holders = new HashMap<>();

    @Override
    public b_2<FlowModuleItem> a(int itemType) {
        RankPageHolder holder = new RankPageHolder();
        this.holders.put(itemType, holder);
        return holder;
    }

    /**
     * Returns null for any key that a has not been called with.
     */
    public final RankPageHolder getHolder(int viewType) {
        return this.holders.get(viewType);
    }

    @Override
    public int b(int position) {
        return position;
    }


    public static final class RankPageHolder implements b_2<FlowModuleItem> {
        private StoreFlowRankPageView rankPageView;

        public final StoreFlowRankPageView getRankPageView() {
            return this.rankPageView;
        }

        @Override
        public int a() {
            return R.layout.view_store_rank_page;
        }

        @Override
        public void a(View view, FlowModuleItem flowModuleItem, int position) {
            StoreFlowRankPageView pageView;
            if (view != null) {

                pageView = (StoreFlowRankPageView) view.findViewById(R.id.view_rank_page);
            } else {

                pageView = null;
            }

            // Stored even when null, so binding with no view clears the page reference from the
            // previous bind.
            this.rankPageView = pageView;
            // Binding is skipped quietly when the item, its rank module or the found page view is
            // null.
            if (flowModuleItem != null) {
                FlowRankItem rankItem = flowModuleItem.getModule();
                if (rankItem != null) {
                    StoreFlowRankPageView currentView = this.rankPageView;
                    if (currentView != null) {
                        currentView.bind(rankItem, position, flowModuleItem.getModuleName());
                    }
                }
            }

        }
    }
}
