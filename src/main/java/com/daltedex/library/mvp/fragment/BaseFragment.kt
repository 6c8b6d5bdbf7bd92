/*
 * Gives subclasses a fragment that inflates the layout id they supply and runs lazyLoad() once, on
 * the first resume. onCreateView inflates the layout, onResume calls lazyLoad() through the
 * needLoad flag, and onSaveInstanceState measures the saved bundle by writing it to a Parcel.
 */
package com.daltedex.library.mvp.fragment

import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Parcel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import androidx.annotation.Keep

@Keep
abstract class BaseFragment : Fragment() {

    private var lottieView: LottieAnimationView? = null
    private var animator: ObjectAnimator? = null
    protected abstract fun getLayoutId(): Int
    /**
     * Set for each fragment instance and cleared only after lazyLoad() returns, so if lazyLoad()
     * throws, the next resume calls it again.
     */
    private var needLoad = true


    open fun lazyLoad() {

    }

    open fun onUserVisible(isVisible: Boolean) {

    }

    // Runs lazyLoad() only once, on the first resume
    private fun tryLazyLoad() {
        if (!needLoad) {
            return
        }
        lazyLoad()
        needLoad = false
    }


    /**
     * Counts the bytes the bundle takes once flattened into a Parcel; the pooled parcel is
     * recycled in finally even if writing fails.
     */
    private fun bundleSize(bundle: Bundle): Long {
        val parcel = Parcel.obtain()
        try {
            parcel.writeBundle(bundle)
            return parcel.dataSize().toLong()
        } finally {
            parcel.recycle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = getLayoutId()
        // A zero id falls back to Fragment's own onCreateView; attachToRoot is false because the
        // fragment manager adds the view to the container.
        return if (layoutId == 0) {
            super.onCreateView(inflater, container, savedInstanceState)
        } else {
            inflater.inflate(layoutId,container, false)
        }
    }



    override fun onDestroyView() {
        super.onDestroyView()
        lottieView?.cancelAnimation()
        animator?.cancel()
        animator = null
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        tryLazyLoad()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Drop oversized saved state to avoid TransactionTooLargeException
        if (bundleSize(outState) > 500 * 1024) {
            // The limit is 500 * 1024 = 512,000 bytes; clearing also removes what super wrote, so
            // the fragment restores with an empty bundle.
            outState.clear()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }




}
