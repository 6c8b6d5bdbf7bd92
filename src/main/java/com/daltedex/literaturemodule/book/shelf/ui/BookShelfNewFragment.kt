/*
 * Hosts the bookshelf screen. On view creation it starts page tracking, pads the top background
 * for the status bar, embeds the shelf list fragment, and wires the search and menu icons. Red
 * dots on those icons follow preference flags that are set once the icon is clicked. Menu popup
 * callbacks add or remove a dimming mask on the activity's decor view. All view access goes
 * through findCachedView, whose cache is emptied in onDestroyView so a recreated view is looked up
 * afresh.
 */
package com.daltedex.literaturemodule.book.shelf.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.fragment.BaseFragment
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.track.PageTracker
import com.daltedex.literaturemodule.aop.model.EventParams
import com.daltedex.literaturemodule.aop.model.appendDataLoadType
import com.daltedex.literaturemodule.aop.model.appendDefaultTab
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.book.shelf.ShelfMenuPopup
import com.daltedex.literaturemodule.book.shelf.ShelfState
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.FragmentUtils

class BookShelfNewFragment : BaseFragment(), View.OnClickListener, ShelfMenuPopup.ShelfMenuListener {
    /**
     * Built lazily, once per fragment instance, and reused across menu openings, which is why
     * onMenuShow removes it before adding it again.
     */
    private val maskView: View by lazy {
        View(activity).apply {
            alpha = 0.2f
            setBackgroundColor(Color.parseColor("#000000"))
        }
    }

    private var listFragment: BookShelfExpFragment? = null


    override fun getLayoutId() = R.layout.frag_shelf_container

    /**
     * Empties the map but keeps the instance, so later lookups query the current view again.
     */
    fun clearCache() {
        viewCache?.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tryLazyLoad()
    }

    /**
     * Needs a created view: findCachedView returns null without one, and the !! calls below would
     * then throw.
     */
    fun tryLazyLoad() {
        // A missing argument or missing bundle counts as not the default tab and is tracked as 0.
        val isDefaultTab = arguments?.getBoolean("IS_DEFAULT_TAB") ?: false
        PageTracker.startPageTrack("book_shelf", EventParams().also {
            it.appendDefaultTab(if (isDefaultTab) 1 else 0)
            it.appendDataLoadType("cache")
        })
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(requireContext())
        // Grows the background by the status bar height and pads its content below it; for
        // example, a 24px bar turns a 100px-high background into 124px with 24px top padding.
        findCachedView<ConstraintLayout>(R.id.view_top_bg)!!.apply {
            (layoutParams as ConstraintLayout.LayoutParams).height += statusBarHeight
            setPadding(0, statusBarHeight, 0, 0)
        }
        listFragment = BookShelfExpFragment.newInstance()
        // When the fragment is not attached, listFragment is still assigned but never shown, and
        // isListEmpty then reports the shelf as empty.
        if (isAdded) {
            FragmentUtils.replaceFragment(
                childFragmentManager,
                R.id.frag_shelf_container,
                listFragment!!,
                "shelf_list"
            )
        }
        // When eligible, the search icon and its red dot are both hidden and the icon gets no
        // click listener.
        if (EzUtil.isHighSkuGuideEligible()) {
            findCachedView<AppCompatImageView>(R.id.ivSearch)!!.visibility = View.GONE
            findCachedView<View>(R.id.vRedPoint)!!.visibility = View.GONE
        } else {
            findCachedView<AppCompatImageView>(R.id.ivSearch)!!.setOnClickListener(this)
            updateSearchRedDot()
        }
        findCachedView<AppCompatImageView>(R.id.ivMenu)!!.setOnClickListener(this)
        updateMenuRedDot()
        activity?.let {
            StatusBarUtil.setTranslucent(it)
        }
    }

    /**
     * Each time the page becomes visible, the translucent status bar is applied again and true is
     * posted to the shared edit LiveData.
     */
    override fun onUserVisible(isVisible: Boolean) {
        if (isVisible) {
            activity?.let {
                StatusBarUtil.setTranslucent(it)
            }
            ShelfState.INSTANCE.editLiveData.postValue(true)
            EventReporter.reportValue("path_kernel", "key_kernel", "show_shelf")
        }
    }

    override fun onMenuShow() {
        activity?.let {
            // The mask fills the whole decor view, dimming the screen behind the popup.
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            (it.window.decorView as FrameLayout).apply {
                // Removing first keeps a repeated show from adding a view that already has a
                // parent, which addView rejects.
                removeView(maskView)
                addView(maskView, lp)
            }
            ContinueReadingHelper.dismiss()
        }
    }

    /**
     * Removing a mask that is not attached does nothing, so a dismiss without a prior show is
     * harmless.
     */
    override fun onMenuDismiss() {
        activity?.let {
            (it.window.decorView as FrameLayout).apply {
                removeView(maskView)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivSearch -> {
                hideSearchRedDot()
                ActivityLauncher.startSearch(v.context,
                    "library",
                    referrer = NtuModelBuilder
                        .create(NtuEntrance.SHELF, NtuLayout.SEARCH_BOX)
                        .build()
                        .ntu
                )
                EventReporter.reportValue("path_reading_record", "key_top_search_click", "click")
            }

            R.id.ivMenu -> {
                // Passing this fragment as listener is what routes popup show and dismiss to
                // onMenuShow and onMenuDismiss.
                ShelfMenuPopup(v, requireActivity(), this@BookShelfNewFragment, isListEmpty()).show()
                EventReporter.reportValue("path_reading_record", "key_top_menu_entrance", "click")
                hideMenuRedDot()
            }
        }
    }

    /**
     * Counts as empty whenever the list fragment is missing or not attached, so the menu then
     * opens with Edit disabled.
     */
    private fun isListEmpty(): Boolean {
        return listFragment?.let {
            if (it.isAdded) {
                it.isShelfEmpty()
            } else true
        } ?: true
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Forwards visibility changes to the child list, which would not otherwise receive them.
        listFragment?.onHiddenChanged(hidden)
    }

    private fun updateMenuRedDot() {
        if (PrefsManager.getInstance().getBoolean("shelf_menu_red_pot_has_show", false)) {
            findCachedView<View>(R.id.vRedPoint2)!!.visibility = View.GONE
        } else {
            findCachedView<View>(R.id.vRedPoint2)!!.visibility = View.VISIBLE
        }
    }

    private fun hideMenuRedDot() {
        // The flag is written only on the first click, so later clicks touch neither preferences
        // nor the view.
        if (!PrefsManager.getInstance().getBoolean("shelf_menu_red_pot_has_show", false)) {
            PrefsManager.getInstance().putBoolean("shelf_menu_red_pot_has_show", true)
            findCachedView<View>(R.id.vRedPoint2)!!.visibility = View.GONE
        }
    }

    private fun hideSearchRedDot() {
        // Unlike the menu dot, the flag is written on every search click.
        PrefsManager.getInstance().putBoolean("search_red_pot_has_show", true)
        findCachedView<View>(R.id.vRedPoint)!!.visibility = View.GONE
    }

    private fun updateSearchRedDot() {
        if (!PrefsManager.getInstance().getBoolean("search_red_pot_has_show", false)) {
            findCachedView<View>(R.id.vRedPoint)!!.visibility = View.VISIBLE
        } else {
            findCachedView<View>(R.id.vRedPoint)!!.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    // Views looked up by id, cached until the view is destroyed
    private var viewCache: HashMap<Int, View?>? = null

    fun <T : View> findCachedView(id: Int): T? {
        // The map is created on first use and after onDestroyView is empty but not null.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var cached = cache[id]
        // A null from findViewById is also stored, but it is looked up again next time because
        // null counts as a miss.
        if (cached == null) {
            val root = view ?: return null
            cached = root.findViewById<View>(id)
            cache[id] = cached
        }
        // The cast is unchecked; asking for the wrong type, such as a TextView for an ImageView
        // id, fails with ClassCastException where the caller uses the result.
        @Suppress("UNCHECKED_CAST")
        return cached as T?
    }


    companion object {}
}
