/*
 * Placeholder page that shows an icon and an optional tip. newInstance sets its fields directly on
 * the instance before the fragment is attached, and initViews reads them when the views are set
 * up. The presenter is the generic ModelBoundPresenter.
 */
package com.daltedex.literaturemodule.global.base.page

import android.text.TextUtils
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R

/**
 * @description 空页面
 *
 */
class EmptyFragment : BaseMvpFragment<MvpBinder>(), MvpContract  {

    /**
     * Drawable resource id; it stays 0 until newInstance sets it.
     */
    private var iconRes = 0
    private var tips = ""
    private var content: String? = null

    override fun getLayoutRes(): Int {
        return R.layout.literature_frag_empty
    }

    override fun initViews() {
        view?.findViewById<AppCompatImageView>(R.id.iv_empty)?.setImageResource(iconRes)
        // An empty tip, which is the default, hides the text view (GONE) instead of leaving blank
        // space.
        if (TextUtils.isEmpty(tips)) {
            view?.findViewById<ManropeRegularTextView>(R.id.tv_empty_data)?.visibility = View.GONE
        } else {
            view?.findViewById<ManropeRegularTextView>(R.id.tv_empty_data)?.text = tips
            view?.findViewById<ManropeRegularTextView>(R.id.tv_empty_data)?.visibility = View.VISIBLE
        }
    }

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * FACTORY returns the companion itself, so FACTORY.newInstance(...) and newInstance(...) are
     * the same call.
     */
    companion object Factory {
        /** The factory under the name some screens reach it by. */
        val FACTORY: Factory
            get() = this

        /**
         * For example, newInstance(icon) leaves tips empty, so the page shows only the icon and
         * the text view is hidden.
         */
        fun newInstance(
            @DrawableRes iconRes: Int,
            tips: String = "",
            content: String = ""
        ): EmptyFragment {
            val emptyFragment = EmptyFragment()
            emptyFragment.iconRes = iconRes
            emptyFragment.tips = tips
            emptyFragment.content = content
            return emptyFragment
        }
    }

}
