/*
 * Backs the catalog ListView with an in-place list of chapters shown as CatalogItem rows.
 * setChapters replaces the list, keeps the click listener and takes the vip flag from the billing
 * handler. reverseChapters and updateChapterState then edit that same list, and each change ends
 * in notifyDataSetChanged so the visible rows rebind.
 */
package com.daltedex.literaturemodule.book.read.catalog

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.core2.DeviceInfoHolder
import com.daltedex.literaturemodule.data.db.entity.Chapter

class CatalogAdapter : BaseAdapter() {

    private var listener: ChapterClickListener? = null
    /**
     * Read only in setChapters, so refresh and updateChapterState keep binding rows with the value
     * from the last setChapters call.
     */
    private var vip: Boolean = false
    val chapters: MutableList<Chapter> = mutableListOf()

    fun setChapters(chapters: List<Chapter>, listener: ChapterClickListener) {
        this.listener = listener
        this.chapters.clear()
        this.chapters.addAll(chapters)
        this.vip = JLBillingDataHandler.getInstance().hasNoAdCardsRemain()

        notifyDataSetChanged()
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    fun reverseChapters() {
        // An empty list needs no reversal or redraw.
        if (chapters.isEmpty()) return

        chapters.reverse()
        notifyDataSetChanged()
    }

    override fun getCount() = chapters.size

    override fun getItem(position: Int): Any {
        return chapters[position]
    }

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var catalogItem: CatalogItem
        // Rows are recycled: a non-null convertView is cast to CatalogItem and rebound rather than
        // rebuilt.
        if (convertView == null) {
            val context = DeviceInfoHolder.getInstance().context
            catalogItem = CatalogItem(context)
        } else {
            catalogItem = convertView as CatalogItem
        }
        catalogItem.bind(chapters[position], vip, listener)
        return catalogItem
    }

    /**
     * Only the matching chapter becomes current and gets its unlock flag set from the vip
     * argument. Every other chapter loses its current flag but keeps its unlock state. An id not
     * in the list clears all current flags.
     */
    fun updateChapterState(chapterId: Long, vip: Boolean) {
        for (index in 0..chapters.lastIndex) {
            if (chapters[index].chapterId == chapterId) {
                chapters[index].isCurRead = true
                chapters[index].isUnlocked = !vip
            } else {
                chapters[index].isCurRead = false
            }
        }
        notifyDataSetChanged()
    }

}
