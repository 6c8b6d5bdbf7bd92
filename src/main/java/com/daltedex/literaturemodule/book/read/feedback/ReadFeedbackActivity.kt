/*
 * Collects a reader's report about a problem in one chapter of a book and sends it through
 * EventReporter.reportPath. initData reads the book and chapter from the "entrance" extra, reports
 * that the screen was shown, wires the title bar's back action and fills the tag list. renderTags
 * rebuilds the flexbox from that list after every toggle. On submit, onViewClick joins the names
 * of the selected tags, requires at least one, and reports them together with the typed text and
 * contact before closing.
 */
package com.daltedex.literaturemodule.book.read.feedback

import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.util.dimen.DimenUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.feedback.bean.ReadFeedbackEntrance
import com.daltedex.literaturemodule.book.read.feedback.bean.ReadFeedbackTag
import kotlinx.android.synthetic.main.act_read_feedback.*

class ReadFeedbackActivity : BaseMvpFragmentActivity<MvpBinder>() {
    // These stay 0 or empty when the extra is missing or has another type, and the events then
    // carry those defaults.
    private var bookId: Long = 0
    private var bookName: String = ""
    private var chapterId: Int = 0
    private var chapterName: String = ""

    // Caps each tag label at the screen width less 42dp, and it is computed once on first use; for
    // example, a 1080px screen at density 3 gives 1080 - 126 = 954px.
    private val tagWidth by lazy {
        ScreenUtil.getScreenWidth(this) - DimenUtils.dpToPx(42f)
    }

    override fun getPresenterClass(): Class<out MvpBinder> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int = R.layout.act_read_feedback

    override fun initData() {
        // as? yields null for a missing or wrongly typed extra instead of throwing.
        val entrance = intent.getSerializableExtra("entrance") as? ReadFeedbackEntrance
        if (null != entrance) {
            bookId = entrance.bookId
            bookName = entrance.bookName ?: ""
            chapterId = entrance.chapterId
            chapterName = entrance.chapterName ?: ""
        }
        EventReporter.reportPath(
            "path_setting_feedback_show",
            mapOf("bookid" to bookId, "chapter" to chapterId)
        )

        titleBar?.let { bar ->
            bar.setTitle(ResUtils.getString(R.string.joy_feedback_011))
            bar.setLineVisibility(View.VISIBLE)
            bar.setLeftImageVisible(true)
            // Back on the title bar reports a click with action "cancel" before finishing.
            bar.setUpLeftImage(object : TitleBar.OnLeftClickListener {
                override fun onLeftClick(): Boolean {
                    EventReporter.reportPath(
                        "path_setting_feedback_click", mapOf(
                            "bookid" to bookId,
                            "chapter" to chapterId,
                            "action" to "cancel"
                        )
                    )
                    finish()
                    return false
                }
            })
        }

        book_name.text = bookName
        chapter_name.text = chapterName

        val typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")
        edit_text_content.typeface = typeface
        edit_text_phone.typeface = typeface

        // Each tag pairs a display string resource with a fixed English name, and only the name
        // goes into the submitted event.
        tags.add(ReadFeedbackTag(R.string.joy_feedback_012, "Wrong spelling"))
        tags.add(ReadFeedbackTag(R.string.joy_feedback_013, "Bad typesetting"))
        tags.add(ReadFeedbackTag(R.string.joy_feedback_014, "Missing content"))
        tags.add(ReadFeedbackTag(R.string.joy_feedback_015, "Disordered chapters"))
        tags.add(ReadFeedbackTag(R.string.joy_feedback_016, "Others"))
        renderTags()

        act_feedback_submit.setOnClickListener(this)
    }

    // List order sets both the display order in the flexbox and the order of the joined string,
    // and selection lives on the tag objects so it survives each rerender.
    private val tags = mutableListOf<ReadFeedbackTag>()

    // Joins the selected names with commas in list order; selecting Missing content and Wrong
    // spelling gives "Wrong spelling,Missing content", and no selection gives an empty string.
    private fun buildTagString(): String {
        val sb = StringBuilder()
        tags.forEach {
            if (it.selected) {
                if (sb.isNotEmpty()) {
                    sb.append(",")
                }
                sb.append(it.name)
            }
        }
        return sb.toString()
    }

    private fun renderTags() {
        // All views are rebuilt from scratch each time, so each tag's look always follows its
        // selected flag.
        flexbox.removeAllViews()
        tags.forEach { tag ->
            val feedbackTagView = View.inflate(this, R.layout.read_feedback_item_view, null)
            val title = feedbackTagView.findViewById<TextView>(R.id.title)
            title.setText(tag.titleRes)
            title.maxWidth = tagWidth

            feedbackTagView.tag = tag
            if (tag.selected) {
                title.background = ResUtils.getDrawable(R.drawable.shape_feedback_enable)
                title.setTextColor(Color.WHITE)
            } else {
                title.background = ResUtils.getDrawable(R.drawable.shape_feedback_disable)
                title.setTextColor(Color.parseColor("#313131"))
            }
            // A click flips the selected flag on the shared tag object and redraws the whole list.
            feedbackTagView.setOnClickListener {
                tag.selected = !tag.selected
                renderTags()
            }
            flexbox.addView(feedbackTagView)
        }
    }

    override fun onViewClick(view: View) {
        when (view.id) {
            R.id.act_feedback_submit -> {
                // An empty result means no tag is selected, which stops the submit with a toast.
                val error = buildTagString()
                if (error.isEmpty()) {
                    ToastUtils.show(ResUtils.getString(R.string.joy_feedback_018))
                    return
                }
                // Description and contact are optional and are sent trimmed, so they may be empty.
                val content = edit_text_content?.text.toString().trim()
                val contact = edit_text_phone?.text.toString().trim()
                // The submit event uses the same path as cancel and tells them apart by "action";
                // it also carries the names and the joined tag string under "error".
                EventReporter.reportPath(
                    "path_setting_feedback_click", mapOf(
                        "bookid" to bookId,
                        "chapter" to chapterId,
                        "bookTitle" to bookName,
                        "chapterName" to chapterName,
                        "action" to "submit",
                        "error" to error,
                        "content" to content,
                        "contact" to contact,
                    )
                )
                ToastUtils.show(ResUtils.getString(R.string.joy_feedback_017))
                finish()
            }
        }
    }
}
