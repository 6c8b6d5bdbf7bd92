package com.daltedex.literaturemodule.view

import com.chad.library.adapter.base.loadmore.LoadMoreView
import com.daltedex.literaturemodule.R

/** The row the book lists show under their data: loading, failed (tap to retry) or no more. */
class LoadMoreFooterView : LoadMoreView() {
    override fun getLayoutId(): Int = R.layout.core_load_more_footer

    override fun getLoadingViewId(): Int = R.id.core_load_more_loading

    override fun getLoadFailViewId(): Int = R.id.core_load_more_failed

    override fun getLoadEndViewId(): Int = R.id.core_load_more_end
}
