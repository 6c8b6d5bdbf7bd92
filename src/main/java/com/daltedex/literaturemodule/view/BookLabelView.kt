/*
 * Renders one book tag as a rounded pill with an optional icon, text and arrow, and builds the tag
 * list for a book. buildTags turns a Book into StyledBookLabel entries and chooses its rules by
 * EzUtil.isDiscoverV2Value(). bindTag then styles each label by its type and by place: "store"
 * gets smaller sizes and tighter padding than other places. A view can be bound again with a
 * different tag, so bindTag resets the visibility of the root and the arrow on every call.
 */
package com.daltedex.literaturemodule.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import base.common.util.dimen.dpToPx
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.book.store.model.StyledBookLabel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.DrawableUtils
import kotlinx.android.synthetic.main.custom_view_book_label.view.*

class BookLabelView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : LinearLayout(context, attributeSet) {
    init {
        View.inflate(context, R.layout.custom_view_book_label, this)
    }

    fun bindTag(place: String, tag: StyledBookLabel?, isLabel: Boolean = true, isDetailEntrance: Boolean = false) {
        // A null tag hides the view; a later non-null tag shows it again.
        if (tag == null) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        // Icon visibility starts from isLabel; the type switch below may hide it again but never
        // shows it.
        iv_icon?.visibility = if (isLabel) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Reset on every bind so that a reused view does not keep an arrow from an earlier tag.
        iv_arrow.visibility = View.GONE
        // A colour string that Color.parseColor rejects falls back to light grey here and to mid
        // grey for the text.
        val bgColor = try {
            Color.parseColor(tag.bgColor)
        } catch (e: Exception) {
            Color.parseColor("#F5F5F5")
        }
        val textColor = try {
            Color.parseColor(tag.textColor)
        } catch (e: Exception) {
            Color.parseColor("#717171")
        }
        //圆角
        val radius = if (place == "store") {
            10
        } else {
            13
        }
        root?.background = DrawableUtils.createRoundDrawable(bgColor, radius)
        //文案
        tv_text?.text = tag.text
        tv_text?.setTextColor(textColor)
        //图标
        when (tag.type) {
            // The update tag replaces the computed round background with a fixed drawable, so
            // bgColor and the radius are dropped for it.
            15 -> {
                iv_icon?.visibility = View.GONE
                root?.setBackgroundResource(R.drawable.shape_bg_tag_updated)
            }
            // Types 1 to 6 only pick the icon image; whether the icon shows still depends on
            // isLabel.
            1 -> {
                iv_icon?.setImageResource(R.drawable.ic_tag_author_like)
            }
            2 -> {
                iv_icon?.setImageResource(R.drawable.ic_tag_hot)
            }
            3 -> {
                iv_icon?.setImageResource(R.drawable.ic_tag_top_rank)
            }
            4 -> {
                iv_icon?.setImageResource(R.drawable.ic_tag_editor_pick)
            }
            5 -> {
                iv_icon?.setImageResource(R.drawable.ic_tag_rising_star)
            }
            6 -> {
                iv_icon?.setImageResource(R.drawable.ic_tag_reading)
            }
            else -> {
                // Type 7 (sub-genre) and unknown types land here. The arrow is hidden above and
                // only shown again for a detail entrance.
                iv_icon?.visibility = View.GONE
                if (place == "detail" && isDetailEntrance) {
                    iv_arrow.visibility = View.VISIBLE
                }
            }
        }
        //商店标签单独的样式
        if (place == "store") {
            //图标
            iv_icon?.layoutParams?.apply {
                // Store icons are 12 dp square, against 14 dp elsewhere. Text is sized in DIP
                // units, so it does not follow the user's font scale.
                width = 12.dpToPx()
                height = 12.dpToPx()
            }
            //文案字体
            tv_text?.typeface = TypefaceCache.getTypeface("fonts/DDinPro_Medium.otf")
            //文案字号
            tv_text?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)

            // Padding is chosen after the type switch, so it reflects the final icon state: a
            // store tag with an icon gets 6 dp on the left, and one without gets 8 dp.
            if(iv_icon?.visibility == View.VISIBLE) {
                root?.setPadding(6.dpToPx(), 3.dpToPx(), 8.dpToPx(), 3.dpToPx())
            } else {
                root?.setPadding(8.dpToPx(), 3.dpToPx(), 8.dpToPx(), 3.dpToPx())
            }
        } else {
            //图标
            iv_icon?.layoutParams?.apply {
                width = 14.dpToPx()
                height = 14.dpToPx()
            }
            //文案字体
            tv_text?.typeface = TypefaceCache.getTypeface("fonts/DDinPro_Regular.otf")
            //文案字号
            tv_text?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            //内间距
            if(iv_icon?.visibility == View.VISIBLE) {
                root?.setPadding(8.dpToPx(), 4.dpToPx(), 10.dpToPx(), 4.dpToPx())
            } else {
                // Without an icon, the right padding is 8 dp when the arrow is showing and 10 dp
                // when it is not.
                val right = if (iv_arrow.visibility == View.VISIBLE) {
                    8
                } else {
                    10
                }
                root?.setPadding(10.dpToPx(), 4.dpToPx(), right.dpToPx(), 4.dpToPx())
            }
        }
    }

    companion object{
        /**
         * @param place 标签所在位置
         */
        /** Same as [buildTags]. */
        fun createLabels(place: String, book: Book?, extraTags: List<String>? = null): List<StyledBookLabel>? =
            buildTags(place, book, extraTags)

        /**
         * Returns null, not an empty list, for a missing book. The extraTags parameter only
         * filters sub-genre text; it is separate from book.extraTags, which adds tags.
         */
        fun buildTags(place: String, book: Book?, extraTags: List<String>? = null): List<StyledBookLabel>?{
            if (book == null) {
                return null
            }
            val tags = ArrayList<StyledBookLabel>()
            tags.apply {
                if (EzUtil.isDiscoverV2Value()) {
                    //更新标签
                    if (place == "store") {
                        // In the V2 branch a store list gets at most one status tag: the update
                        // tag (type 15) wins over the reading tag (type 6).
                        if (book.chapterUpdated || VirtualSerialManager.isReleasedAndNotContinued(book.bookId)) {
                            val text = ResUtils.getString2(R.string.joy_store_010)
                            tags.add(StyledBookLabel(15, text = text, textColor = "#945B13"))
                        } else {
                            if (book.isReading) {
                                val text = ResUtils.getString2(R.string.joy_store_011)
                                tags.add(StyledBookLabel(6, "#EDF8FF", text, "#1AAFFF"))
                            }
                        }
                    }
                    //额外标签
                    if (book.extraTags != null) {
                        // Copied in order with their own icon style and colours, without
                        // deduplication or filtering.
                        book.extraTags?.forEach {
                            tags.add(StyledBookLabel(it.iconStyle, it.bgColor, it.text, it.textColor))
                        }
                    }
                    //子类别
                    val subTags = ArrayList<String>()
                    book.labels?.let { subTags.addAll(it) }
                    book.subGenres?.let { subTags.addAll(it) }
                    // Labels come before sub-genres, nulls are dropped and only the first copy of
                    // each text is kept. E.g. labels [A, B], sub-genres [B, C] and extraTags [C]
                    // give type 7 tags A and B.
                    subTags.filterNotNull()
                            .distinct()
                            .forEach {
                                if (extraTags == null || !extraTags.contains(it)) {
                                    tags.add(StyledBookLabel(7, text = it))
                                }
                            }
                } else {
                    // Without V2, the only status tag is same-author (type 1) in the store, and
                    // book labels are ignored.
                    if (place == "store") {
                        //同作者
                        if (book.isSameAuthor == 1) {
                            val text = ResUtils.getString2(R.string.joy_store_012)
                            tags.add(StyledBookLabel(1, "#FFF3E4", text, "#FF7900"))
                        }
                    }
                    //子类别
                    book.subGenres?.forEach {
                        // Unlike the V2 branch, repeated sub-genres are not deduplicated here, so
                        // each copy becomes its own tag.
                        if (extraTags == null || !extraTags.contains(it)) {
                            tags.add(StyledBookLabel(7, text = it))
                        }
                    }
                }

            }
            return tags
        }
    }
}
