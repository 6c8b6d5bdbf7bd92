/*
 * Shows a dialog that slides in from the bottom and lets the user share an author's link, either
 * through ShareHelper.shareLink or by copying it to the clipboard. The companion show() sets the
 * author before the fragment is shown. onViewCreated either dismisses at once or fills in the
 * avatar, name and description, wires the close, share and copy views to onClick, and reports a
 * show event. Each click is first filtered by DoubleClickChecker, then reported with an action
 * label, then acted on. Views are looked up through a per-instance cache, which onDestroyView
 * empties so a later view is never served stale references.
 */
package com.daltedex.literaturemodule.book.share

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.share.helper.ShareHelper
import com.daltedex.literaturemodule.data.net.author.AuthorInfo
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import java.util.HashMap

/**
 * 作者分享弹窗
 */
class BookAuthorShareDialog : BaseDialogFragment(), View.OnClickListener {
    companion object {
        /**
         * The author is set on the instance before show(), so it is in place by the time
         * onViewCreated runs.
         */
        fun show(fm: FragmentManager, author: AuthorInfo) {
            BookAuthorShareDialog().apply {
                this.author = author
            }.show(fm, "BookAuthorShareDialog")
        }
    }

    /**
     * The author is held only in this field; when it is null, the blank-URL check in onViewCreated
     * dismisses the dialog.
     */
    private var author: AuthorInfo? = null
    /**
     * A null author or name is reported as an empty string, so the event always carries an
     * author_name key.
     */
    private fun trackClick(action: String) {
        EventReporter.reportPath("author_share_layer_click", hashMapOf("action" to action, "author_name" to (author?.authorName ?: "")))
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_book_author_share
    }

    /**
     * The window gets a transparent background, a dim of 0.8 behind it, and the slide-from-bottom
     * animation style.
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
        // When DoubleClickChecker flags this view's click as a repeat (threshold 500), the click
        // is dropped before any tracking or action.
        if (DoubleClickChecker.isDoubleClick(500, v)) {
            return
        }
        when (v?.id) {
            R.id.iv_close -> {
                trackClick("Close")
                this.dismissAllowingStateLoss()
            }
            // The icon and the label trigger the same action. This dialog dismisses only inside
            // the callback handed to shareLink, while the copy branch leaves it open.
            R.id.iv_fb, R.id.tv_fb -> {
                trackClick("FB")
                activity?.let {
                    ShareHelper.shareLink(it, author?.shareUrl
                            ?: "") {
                        this.dismissAllowingStateLoss()
                    }
                }
            }
            R.id.iv_copy, R.id.tv_copy -> {
                trackClick("Link")
                context?.let {
                    ShareHelper.copyToClipboard(it, author?.shareUrl
                            ?: "")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature must be requested before content is added, so this has to come before
        // super.onCreateView inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)//设置无标题
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // isNullOrBlank is also true when the author itself is null, so a missing author dismisses
        // the dialog the same way as a missing URL.
        if (author?.shareUrl.isNullOrBlank()) {
            this.dismissAllowingStateLoss()
            return
        }
        context?.let { loadAvatar(it, author?.avator) }
        this.findCachedViewById<ManropeBoldTextView>(R.id.tv_title)?.text = author?.authorName
        // With no "about" text, the fallback string is centred; real text is aligned to the start
        // and centred vertically.
        if (author?.about.isNullOrBlank()) {
            this.findCachedViewById<ManropeRegularTextView>(R.id.tv_desc)?.run {
                this.gravity = Gravity.CENTER
            }
            this.findCachedViewById<ManropeRegularTextView>(R.id.tv_desc)?.text = ResUtils.getString2(R.string.joy_share_007)

        } else {
            this.findCachedViewById<ManropeRegularTextView>(R.id.tv_desc)?.run {
                this.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            this.findCachedViewById<ManropeRegularTextView>(R.id.tv_desc)?.text = author?.about
        }
        this.findCachedViewById<AppCompatImageView>(R.id.iv_close)?.setOnClickListener(this)
        this.findCachedViewById<AppCompatImageView>(R.id.iv_fb)?.setOnClickListener(this)
        this.findCachedViewById<ManropeRegularTextView>(R.id.tv_fb)?.setOnClickListener(this)
        this.findCachedViewById<AppCompatImageView>(R.id.iv_copy)?.setOnClickListener(this)
        this.findCachedViewById<ManropeRegularTextView>(R.id.tv_copy)?.setOnClickListener(this)
        EventReporter.reportPath("author_share_layer_show", hashMapOf("author_name" to (author?.authorName
                ?: "")))
    }

    /**
     * An empty or null URL returns before any request, leaving iv_avator as the layout set it.
     * Otherwise Glide shows the default avatar while loading and on error, then cross-fades over
     * 300. Any Exception or OutOfMemoryError is swallowed, so a failed load never reaches the
     * caller.
     */
    private fun loadAvatar(context: Context, url: String?) {
        try {
            if (TextUtils.isEmpty(url)) return
            // 淡入过度动画的构造器
            val factory = DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build()
            // 加载图片
            ImageLoader.with(context)
                    .load(url)
                    .placeholder(R.drawable.ic_author_default_avator)
                    .error(R.drawable.ic_author_default_avator) // 设置一个加载的动画
                    .transition(DrawableTransitionOptions.with(factory))
                    .into(findCachedViewById<ImageFilterView>(R.id.iv_avator) as ImageView)
        } catch (e: OutOfMemoryError) {
        } catch (e: Exception) {
        }

    }

    /**
     * Created lazily on first lookup and emptied, not dropped, in onDestroyView.
     */
    private var cachedViews: java.util.HashMap<Int, View?>? = null
    fun clearViewCache() {
        cachedViews?.clear()
    }

    /**
     * Returns null without caching when there is no view yet. A null result from findViewById is
     * stored, but a null entry is looked up again on the next call. The unchecked `as?` yields
     * null if the view is not a T.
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
     * The cache holds views from the destroyed hierarchy, so it must be cleared here or later
     * lookups would return detached views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
