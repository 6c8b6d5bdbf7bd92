/*
 * Shows one city book shelf: a title, up to six book slots, and either a change button or an "all"
 * link. bindData saves the adapter position, city id, entity, expanded flag and channel. The click
 * listeners set up in init read these saved values, so taps only carry meaningful data after a
 * bind. A change tap passes the saved position, city id and a limit to the listener set through
 * setOnClickUrbanHotChange. getRecorderHelper pairs the six slots with bookList for exposure
 * recording.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.ListExposureRecorder
import com.daltedex.literaturemodule.record.RecordInfo
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.webview.WebUrlParser

class BookStoreCityViewNew(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), RecorderProvider {

    /**
     * Set only when the bound entity has a non-null book list; reading it earlier, as
     * getRecorderHelper does, throws UninitializedPropertyAccessException.
     */
    private lateinit var bookList: List<Book>
    private var expanded: Boolean = false
    private var cityEntity: BookCityEntity? = null
    private var channel = -1
    private var urbanHotChangeListener: ((position: Int, cityId: Long, limit: Int) -> Unit)? = null
    private var cityId = -1L
    private var position = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_city_view, this)
        findViewById<TextView>(R.id.change).setOnClickListener {
            // The requested limit matches the slot count bindData shows: 6 when expanded, 3
            // otherwise.
            urbanHotChangeListener?.invoke(position, cityId, if (expanded) 6 else 3)
            val map = LinkedHashMap<String, Any>()
            map["new_change_click"] = 1
            map["channel"] = channel
            EventReporter.reportPath("path_book_city", map)
        }

        findViewById<TextView>(R.id.all).setOnClickListener {
            // When the entity or its protocol is null nothing is dispatched, but the click event
            // below is still reported.
            cityEntity?.subtitleProtocol?.let {
                WebUrlParser.dispatchUrlQuietly(context, it)
            }
            val map = LinkedHashMap<String, Any>()
            map["new_change_click"] = 1
            map["channel"] = channel
            EventReporter.reportPath("path_book_city", map)
        }
    }

    override fun getRecorderHelper(): ExposureRecorder {
        // Each slot gets its index 0 to 5, the same order bookViews uses to index bookList.
        val records = arrayListOf(
                RecordInfo(findViewById<BookViewNew>(R.id.holder_store_may_like_book1), 0, 0),
                RecordInfo(findViewById<BookViewNew>(R.id.holder_store_may_like_book2), 1, 1),
                RecordInfo(findViewById<BookViewNew>(R.id.holder_store_may_like_book3), 2, 2),
                RecordInfo(findViewById<BookViewNew>(R.id.holder_store_may_like_book4), 3, 3),
                RecordInfo(findViewById<BookViewNew>(R.id.holder_store_may_like_book5), 4, 4),
                RecordInfo(findViewById<BookViewNew>(R.id.holder_store_may_like_book6), 5, 5)
        )
        return ListExposureRecorder(bookList, records)
    }

    fun setOnClickUrbanHotChange(listener: ((position: Int, cityId: Long, limit: Int) -> Unit)?) {
        this.urbanHotChangeListener = listener
    }

    /**
     * Lazy, so the six lookups run once, after init has inflated the layout.
     */
    private val bookViews by lazy {
        listOf(
                findViewById<BookViewNew>(R.id.holder_store_may_like_book1),
                findViewById<BookViewNew>(R.id.holder_store_may_like_book2),
                findViewById<BookViewNew>(R.id.holder_store_may_like_book3),
                findViewById<BookViewNew>(R.id.holder_store_may_like_book4),
                findViewById<BookViewNew>(R.id.holder_store_may_like_book5),
                findViewById<BookViewNew>(R.id.holder_store_may_like_book6)
        )
    }

    fun bindData(helper: BaseViewHolder, bean: BookCityEntity, expanded: Boolean = false, hideBottomSpace: Boolean = false, channel: Int = -1) {
        // Kept so a later change tap can tell the listener which adapter item to refresh.
        position = helper.adapterPosition
        cityId = bean.id
        cityEntity = bean
        this.expanded = expanded
        this.channel = channel
        val subtitleProtocol = bean.subtitleProtocol ?: ""
        // A null or blank protocol shows the change button; otherwise the "all" link appears and
        // the change button is hidden. Both buttons receive the subtitle text.
        if (subtitleProtocol.isNotBlank()) {
            findViewById<TextView>(R.id.all).visibility = View.VISIBLE
            findViewById<TextView>(R.id.all).text = bean.subtitle
            findViewById<TextView>(R.id.change).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.all).visibility = View.GONE
            findViewById<TextView>(R.id.change).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.tv_title_hot).text = bean.title
        findViewById<TextView>(R.id.change).text = bean.subtitle

        if (hideBottomSpace) {
            findViewById<View>(R.id.view_bottom_space).visibility = View.GONE
        } else {
            findViewById<View>(R.id.view_bottom_space).visibility = View.VISIBLE
        }
        // Six books when expanded, otherwise three
        var showBookCount = if (expanded) 6 else 3

        // With null books, slot visibility and bookList keep whatever the previous bind left.
        bean.books?.let { books ->
            bookList = books
            // Clamps to the books available. For example, expanded with 4 books shows slots 0 to 3
            // and hides slots 4 and 5; collapsed with 10 books shows 3 slots.
            if (showBookCount > books.size) {
                showBookCount = books.size
            }

            for (index in 0 until showBookCount) {
                bookViews[index].run {
                    visibility = View.VISIBLE
                    // The flag passed to bindBook is true only for channel 104.
                    bindBook(bookList[index], 104 == channel)
                }
            }
            for (index in showBookCount until bookViews.size) {
                bookViews[index].visibility = View.GONE
            }
        }

        // Fires on every bind in channel 106, so each rebind reports the value again.
        if (channel == 106) {
            EventReporter.reportValue(
                "path_new_tab_dujia_uv",
                "show_uv",
                1
            )
        }
    }
}
