/*
 * Binds one store section holding a title, a "more" link and a single banner image, and reports
 * show and click events for them. bindData must run before any tap, since onClick reads the
 * position, page title and banner target it stores. The banner's report path depends on the page
 * title through getPathForGender, while the "more" link always reports under a fixed path.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.RoundCornerTransform
import com.daltedex.literaturemodule.webview.WebUrlParser
import kotlinx.android.synthetic.main.layout_type_spectial_view.view.*

class BookStoreSpecialViewNew @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs),
    View.OnClickListener {

    // Saved by bindData for the "all" click report key, so position 3 reports "click_3".
    private var position: Int = 0
    private var pageTitle: String = ""

    // Cleared on every bind so a reused view never opens the previous banner's target.
    private var bannerTarget: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_type_spectial_view, this)
        iv_banner.setOnClickListener(this)
        all.setOnClickListener(this)
    }


    fun bindData(bean: BookCityEntity, position: Int, pageTitle: String, isLast: Boolean) {
        this.position = position
        this.pageTitle = pageTitle

        tv_item_title.text = bean.title
        all.text = bean.subtitle

        // The bottom spacer is hidden only for the last section.
        if (isLast) {
            view_bottom_space.visibility = View.GONE
        } else {
            view_bottom_space.visibility = View.VISIBLE
        }
        bannerTarget = null

        // With null or empty banners this returns early and the show event is not reported.
        if(bean.banners == null) return
        if (bean.banners!!.isEmpty()) return

        // Only the first banner is used; the show event below is reported even when its image URL
        // is empty.
        val banner = bean.banners?.get(0)
        // bannerTarget is set only when an image URL is present; otherwise it stays cleared.
        if(banner != null && !TextUtils.isEmpty(banner.image_url)){
            ImageLoader.requestFor(context)
                .load(banner.image_url!!)
                .transform(CenterInside(), RoundCornerTransform(8))
                .into(iv_banner)
            bannerTarget = banner.target
        }

        EventReporter.reportValue(getPathForGender(this.pageTitle), "key_banner", "show_0")
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The click event is reported even when no target was stored, in which case nothing is
            // opened.
            R.id.iv_banner -> {
                bannerTarget?.let {
                    WebUrlParser.dispatchUrlQuietly(context, it)
                }
                EventReporter.reportValue(getPathForGender(pageTitle), "key_banner", "click_0")
            }
            R.id.all -> {
                EventReporter.reportValue("path_book_city", "key_fix_banner_more", "click_$position")
                ActivityLauncher.startChoice(view.context)
            }
        }
    }


    // Two specific page titles map to their own report paths; every other title uses
    // "path_second".
    private fun getPathForGender(pageTitle: String): String {
        return when (pageTitle) {
            "男生" -> {
                "path_ops_male_banner_second"
            }
            "女生" -> {
                "path_ops_female_banner_second"
            }
            else -> {
                "path_second"
            }
        }
    }
}
