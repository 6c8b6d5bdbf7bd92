/*
 * Feeds reading-record rows to a RecyclerView through an AsyncListDiffer, so every change means
 * submitting a new list and letting RecordItemCallback compute the updates. Only ReadingRecord
 * items can be shown. The listener is handed to each holder when the holder is created, so
 * setListener must run before rows are inflated.
 */
package com.daltedex.literaturemodule.user.mine.record

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.DataWrapperKind
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.user.mine.record.diff.RecordItemCallback
import com.daltedex.literaturemodule.user.mine.record.diff.RecordListener

/**
 * read history adapter.
 */
class ReadingRecordAdapter : RecyclerView.Adapter<BaseViewHolder<DataWrapper>>() {

    /**
     * Holds the displayed list. Its currentList is read-only, so the edit methods copy it before
     * changing it.
     */
    private val differ: AsyncListDiffer<DataWrapper> = AsyncListDiffer<DataWrapper>(this, RecordItemCallback())
    private var listener: RecordListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<DataWrapper> {
        val inflater = LayoutInflater.from(parent.context)
        // Only type 0 is created. The -1 that getItemViewType returns for any other kind ends up
        // here and throws.
        return when (viewType) {
            0 -> {
                val view = inflater.inflate(R.layout.holder_reading_record_item, parent, false)
                ReadingRecordViewHolder(view, this.listener)
            }
            else -> throw IllegalArgumentException("wrong holder type !!!")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<DataWrapper>, position: Int) {
        val item = differ.currentList.get(position)
        holder.bindDataWithPayload(item, position)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<DataWrapper>, position: Int, payloads: MutableList<Any>) {
        val item = differ.currentList.get(position)
        if (payloads.isEmpty()) {
            holder.bindDataWithPayload(item, position)
        } else {
            holder.bindDataWithPayloads(item, position, payloads)
        }
    }

    override fun getItemCount() = differ.currentList.size

    fun getItem(position: Int) = differ.currentList.get(position)

    override fun getItemViewType(position: Int): Int {
        val item = differ.currentList[position]
        return when (item.kind) {
            DataWrapperKind.ReadingRecord -> 0
            else -> -1
        }
    }

    fun submitData(data: List<DataWrapper>) {
        val list: MutableList<DataWrapper> = ArrayList<DataWrapper>()
        // Copying into a new list matters because AsyncListDiffer ignores a submit of the list
        // instance it already holds.
        list.addAll(data)

        differ.submitList(list)
    }

    fun setListener(listener: RecordListener?) {
        this.listener = listener
    }

    /**
     * Throws IndexOutOfBoundsException when position is outside the current list. With a single
     * item at position 0, the copy becomes empty, the rows clear and onDataChanged fires.
     */
    fun removeItem(position: Int) {
        val list: MutableList<DataWrapper> = ArrayList()
        list.addAll(differ.currentList)
        list.removeAt(position)
        differ.submitList(list)
        if (list.isEmpty()) {
            listener?.onDataChanged()
        }
    }

    fun clear() {
        // Submitting null empties currentList without calling onDataChanged.
        differ.submitList(null)
    }

}
