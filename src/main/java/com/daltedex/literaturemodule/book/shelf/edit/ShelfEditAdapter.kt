/*
 * Holds the editable list of shelf books, their selection flags and the ids of every book removed
 * so far. Selection is stored in each Book's selected field: holders flip it and call
 * onBookSelected here, which forwards the call to the activity and redraws that one item.
 * Select-all and clear-all change every flag and then rebind with a payload, so holders refresh
 * only their check state. removeSelectedBooks takes the selected books out of the list, records
 * their ids, reports the deletion and returns the removed books to the caller.
 */
package com.daltedex.literaturemodule.book.shelf.edit

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuModelBuilder
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.dialer.base.baseutil.AppUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.commercial.util.CommercialUtil
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.global.logger.Logger

class ShelfEditAdapter : RecyclerView.Adapter<BaseViewHolder<Book>>(), BookSelectListener {
    override fun onBookSelected(book: Book) {
        callBack?.onBookSelected(book)
        // indexOf uses Book equality; if the book is no longer in the list, nothing is redrawn.
        val index = books.indexOf(book)
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    companion object {
        private val TAG: String = ShelfEditAdapter::class.java.simpleName
    }

    private var callBack: BookSelectListener? = null
    /**
     * Grows with every removeSelectedBooks call and is never cleared in this class, so it
     * accumulates across deletions.
     */
    private val removedIds = arrayListOf<Long>()
    private val books = mutableListOf<Book>()

    fun setCallBack(callBack: BookSelectListener) {
        this.callBack = callBack
    }

    fun getBooks(): MutableList<Book> = books

    fun getRemovedIds(): ArrayList<Long> = removedIds

    fun isAllSelected(): Boolean {
        // An empty list counts as fully selected, and the loop returns false at the first
        // unselected book.
        if (books.size > 0) {
            books.forEach {
                if (!it.selected) return false
            }
        }
        return true
    }

    fun hasSelected(): Boolean {
        // An empty list has no selection, and the loop returns true at the first selected book.
        if (books.size > 0) {
            books.forEach {
                if (it.selected) return true
            }
        }
        return false
    }

    fun clearAll() {
        for (i in 0 until books.size) {
            books[i].selected = false
        }
        // The string payload sends the rebind down the payload path, so holders refresh only the
        // check and highlight views.
        notifyItemRangeChanged(0, books.size, "clearAll")
    }

    fun selectAll() {
        for (i in 0 until books.size) {
            books[i].selected = true
        }
        notifyItemRangeChanged(0, books.size, "selectAll")
    }

    override fun getItemCount(): Int {
        return books.size
    }

    fun updateData(datas: List<Book>) {
        Logger.logDefault("$TAG updateData : size=${datas.size}")
        // The incoming books are copied into this adapter's own list, so later changes to the
        // caller's list do not affect it.
        books.clear()
        books.addAll(datas)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Book> {
        return ShelfEditBookHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_shelf_edit_book, parent, false))
    }

    fun removeSelectedBooks(): MutableList<Book> {
        // Selected books are collected first and removed in a second pass, so books is never
        // modified while forEach is iterating over it.
        val removedData = mutableListOf<Book>()
        books.forEach {
            if (it.selected) {
                removedData.add(it)
            }
        }
        val bookIds = ArrayList<Long>()
        removedData.forEach {
            removedIds.add(it.bookId)
            books.remove(it)
            bookIds.add(it.bookId)
        }
        val reportModelBuilder = NtuModelBuilder.createFromQuery(CommercialUtil.getCommercialPrefix(AppUtils.getAppContext()) + "08807000")
        reportModelBuilder.withIndex(0)
        // The deletion is recorded in one call with all removed ids at index 0; this also runs
        // when nothing was selected, with an empty id list.
        ReadingRecorder.recordDeleteBooks(bookIds, reportModelBuilder.build())

        notifyDataSetChanged()
        Logger.logDebug(TAG, "removeSelectedBooks : books.size=${removedData.size}, mDatas.size=${books.size}")
        return removedData
    }

    override fun onBindViewHolder(holder: BaseViewHolder<Book>, position: Int) {
        // The adapter passes itself as the payload, which makes it the holder's click callback.
        holder.bindDataWithPayload(books[position], this)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<Book>, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        // With no payloads the item gets a full rebind; otherwise only the first payload is passed
        // on, together with the adapter as callback.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            holder.bindDataWithPayloads(books[position], this, payloads[0])
        }
    }
}
