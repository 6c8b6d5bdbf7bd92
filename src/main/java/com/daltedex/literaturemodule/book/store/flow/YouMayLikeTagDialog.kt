/*
 * Shows a bottom sheet that lists tag groups, each as a title view above a three-column grid, with
 * a tab strip that jumps to a group and follows the scroll position. The first group picks a
 * progress index by position, and all later groups share one TagInfo selection that clears when
 * the same tag is tapped again. Every click goes through updateSelection, which stores the state,
 * pushes it into each adapter and enables confirm only when the state differs from the starting
 * values. Confirm hands (progress, tag) to the callback, and analytics events record the show,
 * clear and dismiss actions.
 */
package com.daltedex.literaturemodule.book.store.flow

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.dimen.DimenUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.model2.FlowTagItem
import com.daltedex.literaturemodule.book.store.flow.model2.TagInfo
import com.daltedex.literaturemodule.book.store.flow.view.YMLTagsTabIndicator
import com.daltedex.literaturemodule.book.store.flow.view.YMLTagsTabTitle
import com.daltedex.literaturemodule.book.store.v2.CustomCommonNavigator
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

/**
 * "You may like" tag selection dialog.
 *
 * The first group selects a progress position; the other groups share a single selected tag.
 */
class YouMayLikeTagDialog : BaseDialogFragment(), NestedScrollView.OnScrollChangeListener {

    /**
     * The one selection shared by every group after the first. Adapters compare it with equals.
     */
    private var selectedTag: TagInfo? = null
    /**
     * Index picked in the first group. Clear resets it to 0.
     */
    private var progress = 0

    /**
     * True only when the current selection differs from initialProgress or initialTag. Confirm
     * clicks are ignored while it is false.
     */
    private var confirmEnabled = false
    private var callback: ((Int, TagInfo?) -> Unit)? = null

    /**
     * Top offset of each group inside the scroll container, in group order. It maps a tab to a
     * scroll position and a scroll position back to a tab.
     */
    private val offsets = mutableListOf<Int>()
    /**
     * One adapter per group, in group order. updateSelection walks this list to push the current
     * state.
     */
    private val adapters = mutableListOf<YouMayLikeTagAdapter>()
    /**
     * Reported when the view is destroyed. It stays "close" unless the confirm path changes it.
     */
    private var dismissAction = "close"
    /**
     * One instance is shared by every grid, which works because it keeps no per-grid state.
     */
    private val spacingDecoration = TagSpacingDecoration()

    companion object Launcher {
        /**
         * Show the dialog.
         * @param initialProgress initially selected position in the first group
         * @param initialTag currently selected tag
         * @param tagGroups tag groups to display
         * @param callback invoked with (progress, tag) on confirm
         */
        fun show(
            fragmentManager: FragmentManager,
            initialProgress: Int,
            initialTag: TagInfo?,
            tagGroups: ArrayList<FlowTagItem>?,
            callback: ((Int, TagInfo?) -> Unit)?
        ) {
            // If a dialog with this tag already exists, the call returns, so repeated taps cannot
            // stack sheets.
            if (fragmentManager.findFragmentByTag("YouMayLikeTag") != null) {
                return
            }
            val fragment = YouMayLikeTagDialog()
            // These are plain fields assigned before show, and onViewCreated reads them to build
            // the rows.
            fragment.initialProgress = initialProgress
            fragment.initialTag = initialTag
            fragment.tagGroups = tagGroups
            fragment.callback = callback
            fragment.show(fragmentManager, "YouMayLikeTag")
        }
    }

    private var initialProgress = 0
    private var initialTag: TagInfo? = null

    private var tagGroups: ArrayList<FlowTagItem>? = null

    override fun getLayoutId() = R.layout.dialog_you_may_like_tag

    /**
     * Anchors the sheet at the bottom at full width with wrap-content height, a transparent
     * background and half dimming. It also hides the navigation bar in sticky immersive mode.
     */
    override fun setupWindow() {
        dialog?.window?.apply {
            decorView.setPadding(0, 0, 0, 0)
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            // Re-applies the same flags on every system UI change, so the navigation bar hides
            // again after it is revealed.
            decorView.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this))

            setGravity(Gravity.BOTTOM)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.5f
            setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                      WindowManager.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On Android, a window feature has to be requested before content is added, which is why
        // this runs before the base view is created.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reports "confirm" only if the confirm path set it, and "close" otherwise.
        trackClick(dismissAction)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupTabs()
        // Rows and adapters exist only after this call, so updateSelection must follow it to reach
        // any adapter.
        adjustScrollHeight()
        // The starting values make confirmEnabled false, so confirm starts at half alpha. No
        // notify is needed because the adapters were built with the same values.
        updateSelection(initialProgress, initialTag)

        view.findViewById<AppCompatImageView>(R.id.iv_dismiss).setOnClickListener {
            dismissAllowingStateLoss()
        }

        view.findViewById<ManropeSemiBoldTextView>(R.id.tv_clear).setOnClickListener {
            resetSelection()
        }

        view.findViewById<ManropeBoldTextView>(R.id.tv_confirm).apply {
            setOnClickListener {
                // While nothing has changed, clicks do nothing, so the callback never receives the
                // unchanged starting state.
                if (confirmEnabled) {
                    // Set before dismissing so that onDestroyView reports the confirm action.
                    dismissAction = "confirm"
                    callback?.invoke(progress, selectedTag)
                    dismissAllowingStateLoss()
                }
            }
        }

        EventReporter.recordUsage("discover_genres_pop_show")
    }

    private fun onProgressSelected(pos: Int) {
        // Tapping the current position is ignored, so the first group cannot be deselected by
        // tapping. Only clear resets it.
        if (pos != progress) {
            updateSelection(pos, selectedTag, updateFirstGroup = true)
        }
    }

    private fun onTagSelected(groupIndex: Int, tagIndex: Int) {
        val tag = tagGroups?.getOrNull(groupIndex)?.tags?.getOrNull(tagIndex)
        // Tapping the selected tag again clears it. Example: with A selected, tapping A gives null
        // and tapping B selects B. An index out of range also yields null.
        val newTag = if (tag == selectedTag) null else tag
        updateSelection(progress, newTag, updateOtherGroups = true)
    }

    /**
     * Each tab title is its group's classification, or empty when that is missing, and tapping a
     * title scrolls to that group. The dialog also listens to the scroll container so the tabs can
     * follow scrolling.
     */
    private fun setupTabs() {
        val navigator = CustomCommonNavigator(requireContext()).apply {
            adapter = object : CommonNavigatorAdapter() {
                override fun getCount() = tagGroups?.size ?: 0

                override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                    val title = tagGroups?.getOrNull(index)?.classification ?: ""
                    val padding = DimenUtils.dpToPx(8)
                    return YMLTagsTabTitle(context).apply {
                        setText(title)
                        setPadding(padding, 0, padding, 0)
                        setOnClickListener { scrollToTab(index) }
                    }
                }

                override fun getIndicator(context: Context) = YMLTagsTabIndicator(context)
            }
        }

        requireView().findViewById<MagicIndicator>(R.id.tab_container).apply {
            setNavigator(navigator)
        }

        requireView().findViewById<NestedScrollView>(R.id.scroll_container).apply {
            setOnScrollChangeListener(this@YouMayLikeTagDialog)
        }
    }

    private fun adjustScrollHeight() {
        // Builds every group row while summing their heights, and records each group's offset as
        // the running total before it. Example: rows of 100 and 150 px give offsets [0, 100] and a
        // total of 250.
        val h = tagGroups?.foldIndexed(0) { i, h, group ->
            offsets += h
            h + buildGroupRow(i, group)
        } ?: 0

        // Content of 60dp or less keeps the container's layout height.
        if (h <= DimenUtils.dpToPx(60f)) {
            return
        }

        val screenHeight = ScreenUtil.getScreenSize(requireActivity())[1]
        // The cap is the screen height minus the status bar and 203dp, or 460dp when the reported
        // screen height is not positive. The container then takes the smaller of the cap and the
        // content height.
        val maxHeight = if (screenHeight > 0) {
            screenHeight - StatusBarUtil.getStatusBarHeight(requireContext()) - DimenUtils.dpToPx(203f)
        } else {
            DimenUtils.dpToPx(460f)
        }
        val targetHeight = h.coerceAtMost(maxHeight)

        val scrollContainer = requireView().findViewById<NestedScrollView>(R.id.scroll_container)
        // Set explicit height to enable scrolling
        scrollContainer.layoutParams = scrollContainer.layoutParams.apply {
            height = targetHeight
        }
    }

    private fun resetSelection() {
        // Reports and redraws only when something is selected, then resets to progress 0 with no
        // tag.
        if (progress != 0 || selectedTag != null) {
            trackClick("clear")
            updateSelection(0, null, updateFirstGroup = true, updateOtherGroups = true)
        }
    }

    private fun scrollToTab(index: Int) {
        requireView().findViewById<NestedScrollView>(R.id.scroll_container)
            .scrollTo(0, offsets.getOrNull(index) ?: 0)
        requireView().findViewById<MagicIndicator>(R.id.tab_container).b(index)
    }

    override fun onScrollChange(
        v: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        // Picks the last group whose top is at or above the scroll position. Example: with offsets
        // [0, 100, 250] and scrollY 120, the result is 1. The coerce turns -1 (no offsets) into 0.
        val index = offsets.indexOfLast { y -> scrollY >= y }.coerceAtLeast(0)
        requireView().findViewById<MagicIndicator>(R.id.tab_container).b(index)
    }

    private fun trackClick(action: String) {
        val param = mutableMapOf<String, Any>()
        param["action"] = action
        // For confirm, the event also carries the tag name (or "empty"), the progress and a count
        // of parts set. Example: progress 2 with a tag gives selection 2.
        if (action == "confirm") {
            var sel = 0
            if (progress > 0) sel++
            if (selectedTag != null) sel++
            param["tab"] = selectedTag?.name ?: "empty"
            param["progress"] = progress
            param["selection"] = sel
        }
        EventReporter.reportPath("discover_genres_pop_click", param)
    }

    private class SystemUiVisibilityListener(val window: Window) :
        View.OnSystemUiVisibilityChangeListener {

        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    private fun updateSelection(
        progress: Int,
        tag: TagInfo?,
        updateFirstGroup: Boolean = false,
        updateOtherGroups: Boolean = false
    ) {
        // Only adapters of the flagged kind are notified, so a tag tap redraws only the shared-tag
        // grids and a progress tap redraws only the first grid. Each adapter still receives the
        // new values.
        this.progress = progress
        selectedTag = tag

        adapters.forEach { adapter ->
            if (adapter.isSingleSelection()) {
                adapter.setSelectedPosition(this.progress)
                if (updateFirstGroup) {
                    adapter.notifyDataSetChanged()
                }
            } else {
                adapter.setSelectedTag(selectedTag)
                if (updateOtherGroups) {
                    adapter.notifyDataSetChanged()
                }
            }
        }

        // Compares with the starting values, so going back to the original choice disables confirm
        // again.
        confirmEnabled = initialProgress != progress || initialTag != tag
        if (confirmEnabled) {
            requireView().findViewById<ManropeBoldTextView>(R.id.tv_confirm).alpha = 1.0f
        } else {
            requireView().findViewById<ManropeBoldTextView>(R.id.tv_confirm).alpha = 0.5f
        }
    }

    /**
     * Adds the group's title and grid to ll_container and returns an estimated height in px: 33dp
     * for the title, 43dp per grid row and the 12dp bottom margin.
     */
    private fun buildGroupRow(groupIndex: Int, group: FlowTagItem): Int {
        val context = requireContext()
        val titleView = YouMayLikeItemTitle(context).apply {
            bind(group)
        }

        var height = DimenUtils.dpToPx(33f)
        requireView().findViewById<LinearLayout>(R.id.ll_container).addView(titleView)

        // Only the group at index 0 uses single-selection mode.
        val firstGroup = groupIndex == 0
        val adapter = YouMayLikeTagAdapter(
            group.tags ?: ArrayList(),
            firstGroup
        ).apply {
            if (firstGroup) {
                setSelectedPosition(initialProgress)
            } else {
                setSelectedTag(initialTag)
            }

            setOnItemClickListener { _, _, position ->
                if (DoubleClickChecker.isDoubleClick(500, requireView().findViewById(R.id.ll_container))) {
                    return@setOnItemClickListener
                }
                if (firstGroup) {
                    onProgressSelected(position)
                } else {
                    onTagSelected(groupIndex, position)
                }
            }
        }

        RecyclerView(requireContext()).apply {
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
            addItemDecoration(spacingDecoration)
            // With no item animator, notifyDataSetChanged switches the selection styles without
            // animating.
            itemAnimator = null
            setAdapter(adapter)
            // Row count is (n-1)/3+1, which is the ceiling of n/3. Example: 7 tags give 6/3+1 = 3
            // rows, or 129dp. With 0 tags, Kotlin integer division gives (-1)/3 = 0, so one row is
            // still counted.
            height +=
                DimenUtils.dpToPx(43f) * (((group.tags?.size ?: 0) - 1) / 3 + 1)
            requireView().findViewById<LinearLayout>(R.id.ll_container)
                .addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            height += DimenUtils.dpToPx(12f)
            // After addView the params are LinearLayout params, so this margin applies, and it
            // matches the 12dp added to the height above.
            layoutParams = (layoutParams as? LinearLayout.LayoutParams)?.apply {
                bottomMargin = DimenUtils.dpToPx(12f)
            }
        }

        // Appended in group order, matching the offsets list.
        adapters += adapter

        return height
    }

    /**
     * Spaces the three grid columns by 4dp. Column 0 takes all 4dp on its right, column 1 takes
     * 2dp on each side, and column 2 takes 4dp on its left. Each column therefore loses 4dp and
     * the cells stay equal in width, while each gap between neighbors is 6dp.
     */
    private class TagSpacingDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val spacing = DimenUtils.dpToPx(4f)
            // The column is the adapter position mod 3, which matches the grid's span count of 3.
            val col = parent.getChildAdapterPosition(view) % 3
            outRect.top = 0
            outRect.bottom = 0
            when (col) {
                0 -> {
                    outRect.left = 0
                    outRect.right = spacing
                }

                1 -> {
                    outRect.left = spacing / 2
                    outRect.right = spacing / 2
                }

                2 -> {
                    outRect.left = spacing
                    outRect.right = 0
                }
            }
        }
    }

}
