/*
 * Error page with a retry area. Tapping errorRetry calls the PageListener's onPageResumed. The
 * companion factory sets the listener, and callers can reach the factory through newInstance,
 * create or FACTORY.
 */
package com.daltedex.literaturemodule.global.base.page

import android.widget.FrameLayout
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.literaturemodule.R

class ErrorFragment : BaseMvpFragment<MvpBinder>(), MvpContract {
    /**
     * Null when the fragment was built without the factory; taps on retry then do nothing.
     */
    private var listener: PageListener? = null

    companion object Factory {
        fun newInstance(listener: PageListener): ErrorFragment {
            val errorFragment = ErrorFragment()
            errorFragment.listener = listener
            return errorFragment
        }

        /** Callers reach the factory under this name too (ErrorFragment.FACTORY.newInstance / create). */
        @JvmStatic
        val FACTORY: Factory get() = this

        /**
         * Passes straight to newInstance, so both give an identically configured fragment.
         */
        fun create(listener: PageListener): ErrorFragment = newInstance(listener)
    }

    override fun getLayoutRes(): Int {
        return R.layout.literature_frag_error
    }

    override fun initViews() {
        // Attached in initViews, so the listener is read at tap time, not when the view is
        // created.
        view?.findViewById<FrameLayout>(R.id.errorRetry)?.setOnClickListener {
            listener?.onPageResumed()
        }
    }

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
