/*
 * Lets a RecyclerView diff compare reading-record rows. Each DataWrapper value is cast to a Book,
 * and rows count as the same item when their bookId matches. Contents match by Book equality. A
 * changed row gets a payload only when its shelf state, last read time or last listen time moved.
 */
package com.daltedex.literaturemodule.user.mine.record.diff

import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.DataWrapper

class RecordItemCallback : DiffUtil.ItemCallback<DataWrapper>() {

    override fun areItemsTheSame(oldItem: DataWrapper, newItem: DataWrapper): Boolean {
        // Each value must be a Book. Any other type throws ClassCastException during the diff.
        val oldBook = (oldItem.value as Book)
        val newBook = newItem.value as Book
        return oldBook.bookId == newBook.bookId
    }

    override fun areContentsTheSame(oldItem: DataWrapper, newItem: DataWrapper): Boolean {
        val oldBook = oldItem.value as Book
        val newBook = newItem.value as Book
        return newBook == oldBook
    }

    override fun getChangePayload(oldItem: DataWrapper, newItem: DataWrapper): Any? {
        val diffBundle = Bundle()
        val oldBook = oldItem.value as Book
        val newBook = newItem.value as Book

        //收藏或取消
        if (oldBook.shelfed != newBook.shelfed ||
                oldBook.lastReadTime != newBook.lastReadTime ||
                oldBook.lastListenTime != newBook.lastListenTime
        ) {
            diffBundle.putLong("KEY", newBook.bookId)
        }
        // Returning null rather than an empty bundle makes DiffUtil rebind the row without a
        // payload. A non-empty bundle carries only the new bookId under KEY.
        return if (diffBundle.size() == 0) null else diffBundle
    }

}
