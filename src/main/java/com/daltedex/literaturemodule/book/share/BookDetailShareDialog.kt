/*
 * Shows a bottom-sliding dialog for sharing a book's link, either through ShareHelper.shareLink or
 * by copying it to the clipboard. The companion show() stores the book, chapter id and source on
 * the instance before showing it. onViewCreated dismisses when the share URL is blank; otherwise
 * it fills in the cover, title, author and description, wires five views to onClick and reports a
 * show event. Each click is filtered by DoubleClickChecker, reported with the book id, chapter id,
 * source and an action, and then handled. View lookups go through an instance cache that
 * onDestroyView clears.
 */
package com.daltedex.literaturemodule.book.share

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.share.helper.ShareHelper
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.view.BookCoverView
import java.util.HashMap

/**
 * 书籍分享弹窗
 */
class BookDetailShareDialog : BaseDialogFragment(), View.OnClickListener {
    companion object {
        /**
         * chapterId and source are used only in the analytics payloads, never in the sharing
         * itself.
         */
        fun show(fm: FragmentManager, book: Book, chapterId: Int, source: Int) {
            BookDetailShareDialog().apply {
                this.book = book
                this.chapterId = chapterId
                this.source = source
            }.show(fm, "BookDetailShareDialog")
        }
    }

    /**
     * When the book is null, isNullOrBlank on its URL is true, so onViewCreated dismisses the
     * dialog.
     */
    private var book: Book? = null //书籍信息
    private var source: Int = 0
    private var chapterId: Int = 0
    /**
     * A null book is reported with bookid 0L, so every click event carries all four keys.
     */
    private fun trackClick(action: String) {
        EventReporter.reportPath("book_share_layer_click", hashMapOf("bookid" to (book?.bookId
                ?: 0L), "chapterid" to chapterId, "source" to source, "action" to action))
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_book_detail_share
    }

    /**
     * The window gets a transparent background, a 0.8 dim and the slide-from-bottom animation.
     */
    override fun setupWindow() {
        dialog?.window?.run {
            applyWindowStyle(this)
            this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.attributes.dimAmount = 0.8f
            this.setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onClick(v: View?) {
        if (DoubleClickChecker.isDoubleClick(500, v)) {
            return
        }
        when (v?.id) {
            R.id.iv_close -> {
                trackClick("Close")
                this.dismissAllowingStateLoss()
            }
            R.id.iv_fb, R.id.tv_fb -> {
                trackClick("FB")
                activity?.let {
                    // The dialog dismisses only when shareLink invokes this callback; copying
                    // keeps it open.
                    ShareHelper.shareLink(it, book?.shareUrl?:"") {
                        this.dismissAllowingStateLoss()
                    }
                }
            }
            R.id.iv_copy, R.id.tv_copy -> {
                trackClick("Link")
                context?.let {
                    ShareHelper.copyToClipboard(it, book?.shareUrl?:"")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This must run before super.onCreateView adds the content, because window features cannot
        // be requested afterwards.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)//设置无标题
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The dialog is dismissed before any view is filled or listener is set, so nothing can be
        // shared without a URL.
        if (book?.shareUrl.isNullOrBlank()) {
            this.dismissAllowingStateLoss()
            return
        }
        // The cover is loaded through BookCoverView's own loader rather than ImageLoader directly.
        this.findCachedViewById<BookCoverView>(R.id.book_cover)?.loadHalfCornerCover(book?.bookCoverImage)
        this.findCachedViewById<ManropeBoldTextView>(R.id.tv_title)?.text = book?.bookTitle
        this.findCachedViewById<ManropeRegularTextView>(R.id.tv_author)?.text = book?.bookAuthor
        this.findCachedViewById<ManropeRegularTextView>(R.id.tv_desc)?.text = book?.bookDesc
        this.findCachedViewById<AppCompatImageView>(R.id.iv_close)?.setOnClickListener(this)
        this.findCachedViewById<AppCompatImageView>(R.id.iv_fb)?.setOnClickListener(this)
        this.findCachedViewById<ManropeRegularTextView>(R.id.tv_fb)?.setOnClickListener(this)
        this.findCachedViewById<AppCompatImageView>(R.id.iv_copy)?.setOnClickListener(this)
        this.findCachedViewById<ManropeRegularTextView>(R.id.tv_copy)?.setOnClickListener(this)
        EventReporter.reportPath("book_share_layer_show", hashMapOf("bookid" to (book?.bookId
                ?: 0L), "chapterid" to chapterId, "source" to source))
    }

    private var cachedViews: java.util.HashMap<Int, View?>? = null
    fun clearViewCache() {
        cachedViews?.clear()
    }

    /**
     * A lookup made before the view exists returns null and stores nothing. Null results are
     * cached but re-queried on the next call, and a type mismatch yields null through `as?`.
     */
    fun <T : View> findCachedViewById(resId: Int): T? {
        var viewCache = cachedViews
        if (viewCache == null) {
            cachedViews = HashMap<Int, View?>()
            viewCache = cachedViews
        }
        var cacheView = viewCache!![resId]
        if (cacheView == null) {
            val view = view ?: return null
            cacheView = view!!.findViewById(resId)
            viewCache!![resId] = cacheView
        }
        @Suppress("UNCHECKED_CAST")
        return cacheView as? T
    }

    /**
     * Clearing the cache drops references to the destroyed views, so a recreated view gets fresh
     * lookups.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
