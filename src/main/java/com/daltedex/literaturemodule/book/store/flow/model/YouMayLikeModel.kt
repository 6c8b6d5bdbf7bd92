/*
 * Holds one shared in-memory list of recommended books with its tag data, and serves it page by
 * page, filtered by a finish-state type and a tag. setBooks clears the filters. selectType,
 * selectTag and openLikeTagDialog rebuild filteredBooks, and getFirstPage sets the offset that
 * loadNextPage then moves forward. Views registered as FeedRefreshView listeners are held weakly,
 * keyed by hash code, and told to reload, show loading or refresh once setTagModule makes the tag
 * data ready. clear drops all state and listeners.
 */
package com.daltedex.literaturemodule.book.store.flow.model

import androidx.fragment.app.FragmentManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.YouMayLikeTagDialog
import com.daltedex.literaturemodule.book.store.flow.listener.FeedRefreshView
import com.daltedex.literaturemodule.book.store.flow.model2.FlowTagItem
import com.daltedex.literaturemodule.book.store.flow.model2.LikeTagModule
import com.daltedex.literaturemodule.book.store.flow.model2.TagInfo
import com.daltedex.literaturemodule.book.store.flow.view.StoreFlowYouMayLikeTagsView
import com.daltedex.literaturemodule.data.db.entity.Book
import java.lang.ref.WeakReference

object YouMayLikeModel {
    /**
     * Keyed by hashCode, so a view is stored once; the weak references let views be collected
     * while still registered.
     */
    private val listeners = mutableMapOf<Int, WeakReference<FeedRefreshView>>()
    private var ready: Boolean = false
    private var books: ArrayList<Book>? = null
    private var tagGroups: ArrayList<FlowTagItem>? = null
    private var tags: ArrayList<TagInfo>? = null
    private var selectedTag: TagInfo? = null
    private var lastSelectedTag: TagInfo? = null
    private var filteredBooks: ArrayList<Book>? = null
    private var selectedType: Int = 0
    /**
     * Index of the next book to serve from getBaseBooks(); set only by getFirstPage and advanced
     * by loadNextPage.
     */
    private var offset = 0
    private val PAGE_LIMIT = 10
    private var location: Pair<Int, Int>? = null

    private fun getBaseBooks(): ArrayList<Book>? {
        // When a filter is set but filteredBooks is null, for example a tag with a null name, this
        // returns null rather than falling back to all books.
        return if (selectedType > 0 || selectedTag != null) filteredBooks else books
    }

    // Type 2 keeps finished books, any other non-zero type keeps unfinished ones;
    // a selected tag must match one of the book's sub genres or labels.
    private fun updateFilteredBooks() {
        if (selectedType == 0) {
            // With type 0 and no tag this yields null, which is harmless because getBaseBooks then
            // uses books.
            filteredBooks = selectedTag?.name?.let { name ->
                books?.filter {
                    val bookTag = it.subGenres?.find { it.equals(name, true) }
                    bookTag != null || (it.labels?.find { it.equals(name, true) } != null)
                }?.toCollection(ArrayList())
            }
        } else if (selectedTag == null) {
            val isFinished = selectedType == 2
            filteredBooks = books?.filter {
                it.bookIsFinished == if (isFinished) 1 else 0
            }?.toCollection(ArrayList())
        } else {
            val isFinished = selectedType == 2
            filteredBooks = selectedTag?.name?.let { name ->
                books?.filter {
                    it.bookIsFinished == (if (isFinished) 1 else 0) && (
                        it.subGenres?.find { it.equals(name, true) } != null ||
                            (it.labels?.find { it.equals(name, true) } != null)
                        )
                }?.toCollection(ArrayList())
            }
        }
    }

    fun loadNextPage(): ArrayList<Book>? {
        val base = getBaseBooks() ?: return null
        // Example with 25 books at offset 20: 30 is not below 25, so books 20 to 24 come back and
        // offset becomes 30. The next call sees offset past the size and returns null.
        var found = base.takeIf { offset < base.size }?.run {
            val subLst = if (offset + PAGE_LIMIT < base.size) {
                base.subList(offset, offset + PAGE_LIMIT)
            } else {
                base.subList(offset, base.size)
            }
            offset += PAGE_LIMIT
            // Copied so the page is not a view backed by the base list.
            ArrayList(subLst)
        }
        found?.forEach {
            it.isRecord = false
        }
        return found
    }

    fun getFirstPage(): ArrayList<Book>? {
        var base = getBaseBooks()
        // Example: with 12 books the first 10 are copied and offset becomes 10. With 7 books the
        // base list itself is returned and offset becomes 7.
        if ((base?.size ?: 0) > PAGE_LIMIT) {
            offset = PAGE_LIMIT
            base = ArrayList(base?.subList(0, PAGE_LIMIT))
        } else {
            offset = base?.size ?: 0
        }
        // Every book served has isRecord cleared, as in loadNextPage.
        base?.forEach {
            it.isRecord = false
        }
        return base
    }

    /**
     * Replaces the catalogue and resets all filters but leaves offset alone, so getFirstPage
     * should follow.
     */
    fun setBooks(lst: ArrayList<Book>?) {
        books = lst
        selectedType = 0
        selectedTag = null
        lastSelectedTag = null
        filteredBooks = null
    }

    fun getSelectedType() = selectedType

    fun getSelectedTag() = selectedTag

    fun getLocation(): Pair<Int, Int>? {
        location?.let { return it }
        return null
    }

    /**
     * Banner tags, plus the selected tag if it is not among them. That tag is remembered as
     * lastSelectedTag, so it stays listed after it is deselected.
     */
    fun getTagsWithSelection(): ArrayList<TagInfo> {
        val res = arrayListOf<TagInfo>()
        tags?.let {
            res.addAll(it)
        }
        selectedTag?.let { selected ->
            if (!res.contains(selected)) {
                res.add(selected)
                lastSelectedTag = selected
            }
        } ?: run {
            // With nothing selected, the last extra tag is still appended.
            lastSelectedTag?.let { last ->
                res.add(last)
            }
        }

        return res
    }

    fun isReady() = ready

    fun selectType(type: Int) {
        selectedType = type
        updateFilteredBooks()
    }

    fun selectTag(tag: TagInfo?) {
        selectedTag = tag
        updateFilteredBooks()
    }

    fun openLikeTagDialog(fm: FragmentManager, refresh: (typeChanged: Boolean, tagChanged: Boolean, tagIsNewToList: Boolean) -> Unit) {
        // The dialog reports the chosen type and tag; if both match the current state, nothing
        // happens.
        YouMayLikeTagDialog.show(fm, selectedType, selectedTag, tagGroups) { type, tag ->
            val typeChanged = selectedType != type
            val tagChanged = selectedTag != tag
            if (typeChanged || tagChanged) {
                // A tag is new when it is neither a banner tag nor the last extra selected tag
                var isNewTag = false
                tag?.let {
                    tags?.also {
                        // The comparison with false is also true when lastSelectedTag is null. If
                        // tags is null, isNewTag stays false.
                        if (!it.contains(tag) && lastSelectedTag?.let { it != tag } != false) {
                            isNewTag = true
                        }
                    }
                }
                // State is updated before refresh runs, so the callback sees the new filters and
                // pages.
                selectedType = type
                selectedTag = tag
                updateFilteredBooks()
                refresh(typeChanged, tagChanged, isNewTag)
            }
        }
    }

    fun addListener(any: FeedRefreshView) {
        // A view with the same hash code as one already stored is ignored.
        if (!listeners.containsKey(any.hashCode())) {
            listeners[any.hashCode()] = WeakReference(any)
        }
    }

    fun notifyOthersInvalidate(any: Any) {
        // Each of these notify methods skips the listener whose key equals the sender's hash code;
        // cleared references are skipped by the null-safe call.
        listeners.forEach { (t, u) ->
            if (t != any.hashCode()) {
                u.get()?.onLoadMore()
            }
        }
    }

    fun notifyOthersRefresh(any: Any) {
        listeners.forEach { (t, u) ->
            if (t != any.hashCode()) {
                u.get()?.onLoadError()
            }
        }
    }

    fun notifyOthersVisibility(any: Any, loading: Boolean) {
        listeners.forEach { (t, u) ->
            if (t != any.hashCode()) {
                u.get()?.setLoading(loading)
            }
        }
    }

    fun notifyOthersLocation(any: Any, location: Pair<Int, Int>) {
        // Stored before notifying so that the other views can read it through getLocation.
        this.location = location
        listeners.forEach { (t, u) ->
            if (t != any.hashCode()) {
                u.get()?.onRefresh()
            }
        }
    }

    fun clear() {
        books = null
        ready = false
        selectedType = 0
        selectedTag = null
        lastSelectedTag = null
        filteredBooks = null
        tags = null
        tagGroups = null

        location = null

        listeners.clear()

        StoreFlowYouMayLikeTagsView.reset()
    }

    fun setTagModule(module: LikeTagModule?) {
        tags = module?.bannerTags
        // The divider group is inserted at index 0 of the module's own flowTags list.
        tagGroups = module?.flowTags?.also {
            val divider = FlowTagItem().also {
                it.classification = ResUtils.getString(R.string.joy_store_021)
                it.tags = arrayListOf(
                    TagInfo().also {
                        it.name = ResUtils.getString(R.string.joy_store_022)
                    },
                    TagInfo().also {
                        it.name = ResUtils.getString(R.string.joy_store_023)
                    },
                    TagInfo().also {
                        it.name = ResUtils.getString(R.string.joy_store_024)
                    }
                )
            }
            it.add(0, divider)
        }

        // Ready needs both banner tags and flow tags. The object passes itself as sender, then
        // calls onLoadMore, setLoading(true) and onRefresh with location (0, 0), in that order.
        ready = tags != null && tagGroups != null
        if (ready) {
            notifyOthersInvalidate(any = this)
            notifyOthersVisibility(any = this, loading = true)
            notifyOthersLocation(any = this, location = Pair(0, 0))
            StoreFlowYouMayLikeTagsView.reset()
        }
    }
}
