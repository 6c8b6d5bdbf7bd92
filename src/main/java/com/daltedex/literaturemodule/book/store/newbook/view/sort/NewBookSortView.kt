/*
 * A section that shows a title, a four-column grid of tags and a list of books for the selected
 * tag. bindEntity takes a map from tag to books, turns its keys into tagList and selects the first
 * tag. A tag click uses the clicked position to index tagList and swaps that tag's books into the
 * book list. This works only while the tag adapter shows tagList in the same order.
 */
package com.daltedex.literaturemodule.book.store.newbook.view.sort

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.library.utils.DensityUtils

class NewBookSortView(context: Context, attrs: AttributeSet?)  : ConstraintLayout(context, attrs) {
    /**
     * Read again on each tag click, so a later bindEntity changes which books a click shows.
     */
    var mapList: Map<String, List<Book>>? = null

    /**
     * Key order follows the map's iteration order, so the first key becomes the default tag.
     */
    var tagList: MutableList<String> = mutableListOf()

    var tagAdapter: NewBookSortTagAdapter? = null

    var bookSortBookViewAdapter: NewBookSortBookViewAdapter? = null


    init {
        LayoutInflater.from(context).inflate(R.layout.new_book_sort_view, this)

        findViewById<RecyclerView>(R.id.tagRecycler).layoutManager = GridLayoutManager(context, 4)
        findViewById<RecyclerView>(R.id.bookRecycler).layoutManager = LinearLayoutManager(context)

        tagAdapter = NewBookSortTagAdapter()
        bookSortBookViewAdapter = NewBookSortBookViewAdapter()

        // The spacing value is 5 dp converted to pixels.
        findViewById<RecyclerView>(R.id.tagRecycler).addItemDecoration(SpaceItemDecoration(DensityUtils.dp2px(5)))
        findViewById<RecyclerView>(R.id.tagRecycler).adapter = tagAdapter
        findViewById<RecyclerView>(R.id.tagRecycler).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.bookRecycler).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.bookRecycler).adapter = bookSortBookViewAdapter

        tagAdapter?.apply {
            // The new selection is marked before the books change. If the map has no entry for the
            // tag, the book list keeps its previous content while the new tag shows as checked.
            setOnItemClickListener { _, _, position ->
                tagAdapter?.setSelectedPosition(position)
                mapList?.get(tagList[position])?.let {
                    setBooks(it)
                }
            }
        }
    }

    private fun setBooks(books: List<Book>) {
        bookSortBookViewAdapter?.setNewData(books)
    }


    fun bindEntity(bean: NewBookEntity){
        findViewById<TextView>(R.id.title).apply {
            text = bean.title
        }
        mapList = bean.sortMap

        // A null map gives an empty tag list, which clears the tag grid but leaves the book list
        // unchanged, as the comment below notes.
        tagList = bean.sortMap?.keys?.toMutableList() ?: mutableListOf()
        tagAdapter?.setNewData(tagList)

        // Selects the first tag and shows its books.
        // With no tags, the book list keeps whatever it showed before.
        if (tagList.isNotEmpty()) {
            tagAdapter?.setSelectedPosition(0)
            mapList?.get(tagList.first())?.let {
                setBooks(it)
            }
        }
    }
}
