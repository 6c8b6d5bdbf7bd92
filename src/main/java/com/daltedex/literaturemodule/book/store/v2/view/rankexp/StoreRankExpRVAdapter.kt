/*
 * Binds each adapter item, which is a list of books, into one of two rank views chosen by the
 * layout id. For the exp2 layout it also sizes every row. The last row takes the full itemWidth,
 * and every other row is 120dp narrower with a 10dp end margin.
 */
package com.daltedex.literaturemodule.book.store.v2.view.rankexp

import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book

class StoreRankExpRVAdapter(@LayoutRes private val layoutId: Int) : BaseQuickAdapter<List<Book>, BaseViewHolder>(layoutId) {

    /**
     * Defaults to the screen width until setItemWidth is called.
     */
    private var itemWidth = ScreenUtil.getScreenWidth()

    /**
     * Nothing is re-bound here, so rows already bound keep their old width until they are bound
     * again.
     */
    fun setItemWidth(itemWidth:Int){
        this.itemWidth = itemWidth

    }

    override fun convert(helper: BaseViewHolder, item: List<Book>?) {
        item?.let {
            if (layoutId == R.layout.layout_rank_exp2_item) {
                // With itemWidth 1080 at a density of 3, a non-last row is 1080 - 360 = 720 px
                // wide with a 30 px end margin.
                val layoutParams = if (helper.layoutPosition == itemCount-1) {
                    //末尾
                    LinearLayout.LayoutParams(itemWidth,LinearLayout.LayoutParams.MATCH_PARENT)
                } else {
                    //过渡
                    LinearLayout.LayoutParams(
                            itemWidth - DensityUtils.dp2px(120f),
                            LinearLayout.LayoutParams.MATCH_PARENT
                    ).also {
                        it.marginEnd = DensityUtils.dp2px(10f)
                    }
                }
                helper.itemView.layoutParams = layoutParams

                helper.getView<BookStoreRankItemViewExp2?>(R.id.v_rank_exp2)?.setData(it, true, helper.layoutPosition)
            } else
                helper.getView<BookStoreRankItemViewExp1?>(R.id.v_rank_exp1)?.setData(it, true, helper.layoutPosition)
        }
    }
}
