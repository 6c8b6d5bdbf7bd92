/*
 * Routes taps on child views inside the rank classification list to the fragment's label opener.
 * For the clicked row it reads the row data as a list of labels and picks the label whose index
 * matches the tapped view: index 0 or 1 for the two "rl" containers, and index 0, 1 or 2 for the
 * three "tv" views. Any other view id does nothing.
 */
package com.daltedex.literaturemodule.book.store.rankv3

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rankv3.adapter.RankClassificationAdapter
import com.daltedex.literaturemodule.book.store.rankv3.bean.RankClassificationLabelBean

internal class ItemChildClickListener constructor(
    private val adapter: RankClassificationAdapter,
    private val fragment: RankClassificationFragment,
) : BaseQuickAdapter.OnItemChildClickListener {
    override fun onItemChildClick(baseAdapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, i: Int) {
        when (view.id) {
            R.id.rl_classisfication_1 -> {
                // If the row data is not a list, or the element is not a
                // RankClassificationLabelBean, the safe casts yield null, and openLabel ignores
                // null.
                fragment.openLabel((adapter.data[i].data as? List<*>)?.get(0) as? RankClassificationLabelBean)
            }
            R.id.rl_classisfication_2 -> {
                fragment.openLabel((adapter.data[i].data as? List<*>)?.get(1) as? RankClassificationLabelBean)
            }
            R.id.tv_classisfication_1 -> {
                fragment.openLabel((adapter.data[i].data as? List<*>)?.get(0) as? RankClassificationLabelBean)
            }
            R.id.tv_classisfication_2 -> {
                fragment.openLabel((adapter.data[i].data as? List<*>)?.get(1) as? RankClassificationLabelBean)
            }
            R.id.tv_classisfication_3 -> {
                fragment.openLabel((adapter.data[i].data as? List<*>)?.get(2) as? RankClassificationLabelBean)
            }
            else -> { /* noop */ }
        }
    }
}
