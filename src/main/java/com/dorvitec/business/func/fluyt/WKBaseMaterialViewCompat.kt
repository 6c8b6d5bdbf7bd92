/*
 * FrameLayout that renders one native material into the views supplied by a NativeAdViews.
 * renderMaterial first sets this frame's insets through its BorderDelegate and empties the frame.
 * It then fills the banner with the SDK media view, places the ad-choice icon, and copies the
 * title, icon, description and call to action. Finally it adds the SDK's wrapper view beneath the
 * other children. Calling it again rebuilds the frame from scratch.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.android.fluyt.sdk.SdkState
import com.gardavio.android.armada.api.LoadFlags
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.api.NativeAdViews
import com.dorvitec.business.R

class WKBaseMaterialViewCompat : FrameLayout {

    private var cachedBorderDelegate: BorderDelegate? = null
    /**
     * One delegate per frame, created on first access, so its first-call records stay valid for
     * every later render.
     */
    val borderDelegate: BorderDelegate
        get() {
            var delegate = cachedBorderDelegate
            if (delegate == null) {
                delegate = BorderDelegate()
                cachedBorderDelegate = delegate
            }
            return delegate
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Does nothing when either argument is null. Otherwise this frame is cleared and rebuilt from
     * the views of adView, and the material's show path runs even when no banner ViewGroup is found.
     */
    fun renderMaterial(adView: NativeAdViews?, material: NativeAdData?, mediaStyle: Int = LoadFlags.INSTANCE.flagOff) {
        if (adView != null && material != null) {
            borderDelegate.applyPadding(this, material)
            removeAllViews()

            val dis = FluytNativeAdWrapper(adView)
            val banner = dis.getBannerView()
            // A banner that is missing or not a ViewGroup skips all of the filling below,
            // including title and icon.
            if (banner != null && banner is ViewGroup) {
                borderDelegate.applyBannerPadding(banner, material)
                // The factory may return no media view, hence the safe calls. The media view fills
                // the banner's width and wraps its height.
                val p = SdkState.adFactory().getAdView()
                p?.setMediaStyle(mediaStyle)
                p?.setEmbeddedMaterial(material)
                p?.setFitType(1)
                val mediaView: View? = p?.view
                if (mediaView != null) {
                    mediaView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    banner.addView(mediaView)
                }
                // The ad-choice icon goes into adView's own ad-choices group when that is a
                // ViewGroup. Otherwise, and only when adView has no media view, it is pinned to
                // this frame's bottom end. In both cases it is registered with setAdChoiceView
                // only when adView has no media view.
                val choiceGroup = dis.getAdChoicesView()
                if (choiceGroup != null && choiceGroup is ViewGroup) {
                    val choiceView = createAdChoiceView(context)
                    choiceGroup.addView(choiceView)
                    if (adView.mediaView == null) {
                        dis.setAdChoiceView(choiceView)
                    }
                } else if(adView.mediaView==null){
                    val choiceView = createAdChoiceView(context)
                    choiceView.layoutParams = LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.END or Gravity.BOTTOM
                    }
                    choiceView.setImageResource(R.drawable.ad_choice)
                    addView(choiceView)
                    dis.setAdChoiceView(choiceView)
                }

                // The wrapper reports its aspect ratio itself (NativeAdView) to the renderer.
                val wrapper = SdkState.adFactory().createView(dis ,material)
                val title= dis.getTitleView()
                if (title != null && title is TextView) {
                    (title as TextView).text= material.title
                }

                // Without an icon, the icon view is hidden rather than left empty; an empty
                // description below is handled the same way.
                val logo = dis.getIconView()
                if (logo != null && logo is ImageView) {
                    if (material.hasIcon()) {
                        material.loadIcon(logo as ImageView)
                    } else {
                        logo?.visibility = View.GONE
                    }
                }

                // desc
                val desc = dis.getDescView()
                if (desc != null && desc is TextView) {
                    if (TextUtils.isEmpty(material.description)) {
                        desc?.visibility = View.GONE
                    } else {
                        (desc as TextView).text= material.description
                    }
                }

                // An empty call to action falls back to the open_connection string, so the button
                // is not left blank.
                val action = dis.getCallToActionView()
                if (action != null && action is TextView) {
                    if (TextUtils.isEmpty(material.callToAction)) {
                        (action as TextView).setText(R.string.open_connection)
                    } else {
                        (action as TextView).text= material.callToAction
                    }
                }

                // The wrapper is first detached from any previous parent, since addView throws
                // when the child already has one. Index 0 puts it beneath the ad-choice icon added
                // to this frame earlier.
                if (wrapper != null) {
                    wrapper?.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    val parent = wrapper?.parent
                    if (parent is ViewGroup) {
                        (parent as ViewGroup).removeView(wrapper)
                    }
                    addView(wrapper, 0)
                }

            }
            // The material is on screen now: its show (impression) path runs.
            material?.onResume()
        }

    }

    /**
     * Plain ImageView with wrap-content margin params and the ad-choice drawable. Callers that add
     * it to this frame replace the params with gravity ones.
     */
    private fun createAdChoiceView(context: Context): ImageView {
        return ImageView(context).apply {
            layoutParams = MarginLayoutParams(
                MarginLayoutParams.WRAP_CONTENT,
                MarginLayoutParams.WRAP_CONTENT
            )
            setImageResource(R.drawable.ad_choice)
        }
    }
}
