/*
 * Binds shelf items to a grid with two kinds of row: books, shown by ShelfBookNewHolder, and an
 * add entry, shown by ShelfAddNewHolder. The view type comes from each item's itemType and picks a
 * layout from itemLayouts, which the init block fills. Before a list is shown, assignNtuModels
 * gives every book a tracking model with its 1-based shelf index, a shared nid and a source tag.
 * It then hands the list to setNewData, and the exposure tracker later reads these models from the
 * items.
 */
package com.daltedex.literaturemodule.book.shelf.adapter

import android.text.TextUtils
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.shelf.holder.ShelfAddNewHolder
import com.daltedex.literaturemodule.book.shelf.holder.ShelfBookNewHolder
import com.daltedex.literaturemodule.data.BaseEntity
import com.daltedex.literaturemodule.data.db.entity.Book

open class ShelfBookAdapter : BaseQuickAdapter<Book, BaseViewHolder>(null) {

    private var clickListener: OnBookClickListener? = null

    private val itemLayouts = SparseIntArray()

    init {
        addItemType(0, R.layout.item_shelf_book)
        addItemType(1, R.layout.item_shelf_add)
    }

    private fun getLayoutId(viewType: Int): Int {
        // Any view type without an entry falls back to the book layout.
        return itemLayouts.get(viewType, R.layout.item_shelf_book)
    }

    fun setOnBookClickListener(listener: OnBookClickListener?) {
        clickListener = listener
    }

    protected fun addItemType(type: Int, @LayoutRes layoutResId: Int) {
        itemLayouts.put(type, layoutResId)
    }

    override fun getDefItemViewType(position: Int): Int {
        val item: BaseEntity? = mData[position]
        // A null item at the position is treated as type 1, the add entry.
        return item?.itemType ?: 1
    }

    override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        val layoutId = getLayoutId(viewType)
        val view = getItemView(layoutId, parent)
        return if (viewType != 0) {
            ShelfAddNewHolder(view)
        } else {
            val holder = ShelfBookNewHolder(view)
            // The listener is read once, here, so setOnBookClickListener must run before holders
            // are created; a later change doesn't reach existing holders, and add holders never
            // get it.
            holder.setItemClickListener(clickListener)
            holder
        }
    }

    override fun convert(helper: BaseViewHolder, item: Book?) {
        if (helper is ShelfBookNewHolder && item != null) {
            helper.bindBook(item)
        }
    }

    override fun convertPayloads(helper: BaseViewHolder, item: Book?, payloads: List<Any>) {
        // Payloads are ignored; a partial update rebinds the whole book.
        convert(helper, item)
    }

    fun assignNtuModels(books: List<Book>?) {
        books?.apply {
            // All books on the shelf share the nid of the first built model.
            var ntuSet = ""
            forEachIndexed { index: Int, book: Book ->
                val crs = book.source?.contains("RECOMMEND") == true
                val builder = NtuModelBuilder.create(
                    NtuEntrance.SHELF, if (crs) NtuLayout.NONE else NtuLayout.MULTI_3R
                )
                builder.withIndex(index + 1)
                val ntuModel = builder.build()
                // If the first model's nid is empty, the first non-empty nid found later is used
                // from then on, and earlier books keep the empty one.
                if (TextUtils.isEmpty(ntuSet)) {
                    ntuSet = ntuModel.nid
                }
                ntuModel.nid = ntuSet
                ntuModel.isCrs = if (crs || book.crs == 1) 1 else 0
                val ntuSrc = book.bookDBExtra?.ntuSrc
                // A non-empty stored ntuSrc wins; otherwise the src is the model's ntu with a
                // prefix picked only by book.crs, so a recommended book with crs 0 still gets the
                // 002_ prefix.
                if (!TextUtils.isEmpty(ntuSrc)) {
                    book.bookDBExtra?.ntuSrc?.let {
                        ntuModel.src = it
                    }
                } else {
                    ntuModel.src = if (book.crs == 1) "100_" + ntuModel.ntu else "002_" + ntuModel.ntu
                }
                ntuModel.cpkg = book.cpkg ?: ""
                ntuModel.addToShelfType = book.bookDBExtra?.addShelfType ?: 0
                book.ntuModel = ntuModel
            }
        }
        // Runs even when books is null, so a null list is passed to setNewData unchanged.
        setNewData(books)
    }

    interface OnBookClickListener {
        fun onBookClick(view: View, entrance: BookReadEntrance, book: Book)
    }

    companion object

}
