/*
 * Shows a full-screen, dimmed dialog that promotes the virtual serial book. Once the view exists
 * it asks VirtualSerialManager for the book and chapter, fills in the cover, title, status and
 * counts, and reports a show event. Tapping the card opens the reader at that chapter and the
 * close icon just dismisses; both report a click event tagged with the position given to show. If
 * the manager yields no book, the dialog dismisses itself.
 */
package com.daltedex.literaturemodule.book.serial

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.view.BookCoverView

class VirtualSerialDialog : BaseDialogFragment() {

    /**
     * Set only through show and not stored in arguments, so it stays "other" when the fragment is
     * built any other way.
     */
    private var position: String = "other"

    override fun getLayoutId(): Int = R.layout.dialog_virtual_serial

    override fun setupWindow() {
        dialog?.window?.run {
            // The immersive flags hide the navigation bar, and the listener sets them again each
            // time the system reveals the bars.
            decorView.setPadding(0, 0, 0, 0)
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.setOnSystemUiVisibilityChangeListener(FullscreenUiListener(this))
            setGravity(Gravity.CENTER)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Dims the content behind the dialog to 80%; with a transparent background and a
            // MATCH_PARENT layout, the dialog covers the whole screen.
            attributes.dimAmount = 0.80f
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.run {
            // The title feature is requested before super.onCreateView builds the content, because
            // window features have to be set before content is added.
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        VirtualSerialManager.getVirtualSerialBook { book, chapterIndex ->
            if (book == null) {
                dismissAllowingStateLoss()
                return@getVirtualSerialBook
            }
            bindBook(book, chapterIndex)
            val dialogUsageMap = VirtualSerialManager.getInfo().dialogUsageMap
            // The position is written into the map from getInfo in place before the show event is
            // reported.
            dialogUsageMap["position"] = position
            EventReporter.reportPath("virtual_ongoing_remind_pop_show", dialogUsageMap)
        }
    }

    private fun bindBook(book: Book, chapterIndex: Int) {
        requireView().apply {
            findViewById<BookCoverView>(R.id.bookCover).loadCover(book.bookCoverImage)
            findViewById<ManropeSemiBoldTextView>(R.id.bookTitle).text = book.bookTitle
            // A bookIsFinished value of 1 picks joy_reader_051; any other value picks
            // joy_reader_050.
            findViewById<ManropeRegularTextView>(R.id.bookUpdate).text = if (book.bookIsFinished == 1) {
                ResUtils.getString(R.string.joy_reader_051)
            } else {
                ResUtils.getString(R.string.joy_reader_050)
            }
            findViewById<ManropeRegularTextView>(R.id.bookTotal).text = ResUtils.formatString(R.string.joy_detail_007, book.bookChapterNumber)
            // The chapter line shows readChapterId, while a tap on the card opens the reader at
            // the chapterIndex supplied by the manager.
            findViewById<ManropeRegularTextView>(R.id.bookChapter).text = ResUtils.formatString(R.string.joy_welfare_007, book.readChapterId)
            findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
                trackAction("close")
                dismissAllowingStateLoss()
            }
            findViewById<ConstraintLayout>(R.id.clContainer).setOnClickListener {
                trackAction("click")
                ActivityLauncher.startReader(
                    requireContext(),
                    BookReadEntrance(book.bookId, chapterIndex.toLong(), false, false, false, false, null)
                )
                dismissAllowingStateLoss()
            }
        }
    }

    private fun trackAction(action: String) {
        // Uses the same map as the show report, adding the action key on top of position.
        val dialogUsageMap = VirtualSerialManager.getInfo().dialogUsageMap
        dialogUsageMap["position"] = position
        dialogUsageMap["action"] = action
        EventReporter.reportPath("virtual_ongoing_remind_pop_click", dialogUsageMap)
    }

    companion object {

        /**
         * The position must be assigned before show, because onViewCreated reads it for the show
         * report.
         */
        fun show(fm: FragmentManager, position: String) {
            val dialog = VirtualSerialDialog()
            dialog.position = position
            dialog.show(fm, "TAG_DIALOG_QUEUE")
        }

    }

}
