/*
 * Shows a store ranking screen with three parts: a vertical radio group of rank names, a
 * horizontal strip of label chips, and a child container that shows either a category fragment or
 * a per-rank list fragment. The result passed to showRankResult fills the chip strip and builds
 * one radio button per rank name. On the first result it also picks the starting rank and shows
 * its content. Choosing a rank or a chip calls showSelectedContent, which replaces the child
 * fragment, and either child can send back a changed rank-name list that rebuilds the radios. Each
 * radio id equals its index, so checkedRankIndex, radioButtons and rankNames share one index
 * space.
 */
package com.daltedex.literaturemodule.book.store.rankv3

import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankLabelsV2
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankResultV2
import com.daltedex.literaturemodule.book.store.rankv3.adapter.RankClassificationLabelAdapter
import com.daltedex.literaturemodule.book.store.rankv3.contract.RankPresenter
import com.daltedex.literaturemodule.book.store.rankv3.contract.RankView
import com.daltedex.literaturemodule.book.store.rankv3.presenter.StoreRankPresenterV3
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils
import kotlinx.android.synthetic.main.layout_container_framelayout_v3.*

class StoreRankContainerFragmentV3 : BaseMvpFragment<RankPresenter>(), RankView, PageListener,
    RadioGroup.OnCheckedChangeListener {

    companion object FACTORY {
        /**
         * Packs the arguments under the same keys that initArguments reads back; a null rankSelect
         * falls back to the string resource default there.
         */
        fun newInstance(
            gender: Int,
            rankSelect: String?,
            labelId: Int,
            labelType: Int,
            from: String
        ): StoreRankContainerFragmentV3 {
            return StoreRankContainerFragmentV3().apply {
                arguments = Bundle().apply {
                    putInt("key_gender", gender)
                    putString("key_rankselect", rankSelect)
                    putInt("key_label_id", labelId)
                    putInt("key_label_type", labelType)
                    putString("key_from", from)
                }
            }
        }
    }


    // Created once and reused every time the literal 全部分类 is the selected rank, so its state
    // survives switching away and back.
    private var classificationFragment: RankClassificationFragment? = null

    private var gender: Int = 0
    // Index of the checked radio, which is also its view id and its position in rankNames and
    // radioButtons.
    private var checkedRankIndex = 0
    private var labelId: Int = 0
    private var selectedRank: String = ""
    // Kept in the same order as radioButtons; it is replaced whenever a result or a child callback
    // brings a different list.
    private var rankNames: MutableList<String> = mutableListOf()
    private val radioButtons: MutableList<RadioButton> = mutableListOf()


    private var labels: ArrayList<NewRankLabelsV2> = ArrayList()

    var indicatorPosition: Int = 0

   // Label used until a result or a chip click replaces it: id 0, type -1.
   private var selectedLabel = NewRankLabelsV2().apply {
       id = 0
       type = -1
       name = "全部"
   }

    // Stays true until the first showRankResult finishes, so the starting selection, the first
    // content display and the guide happen only once.
    private var firstLoad = true


    private val indicatorAdapter by lazy { RankClassificationLabelAdapter() }

    override fun getPresenterClass(): Class<out RankPresenter> = StoreRankPresenterV3::class.java

    override fun getLayoutId(): Int = R.layout.layout_container_framelayout_v3


    override fun initView() {
        rg_rank.setOnCheckedChangeListener(this)

        setupIndicatorList()
        // The guide overlay is shown by buildRankRadios and hides itself when tapped.
        iv_guide?.setOnClickListener {
            iv_guide.visibility = View.GONE
        }
    }

    private var labelType = -1

    private fun setupIndicatorList() {
        rv_labels?.let {
            it.adapter = indicatorAdapter
            indicatorAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
                val lastIndicatorPosition = indicatorAdapter.selectedPosition
                if (lastIndicatorPosition == position) {
                    return@OnItemClickListener
                }
                indicatorAdapter.selectedPosition = position
                indicatorPosition = position
                if (lastIndicatorPosition >= 0) {
                    indicatorAdapter.notifyItemChanged(lastIndicatorPosition)
                }
                indicatorAdapter.notifyItemChanged(indicatorPosition)
                selectedLabel = indicatorAdapter.data[position]
                showSelectedContent()
            }
            it.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false)
            // Adds 15dp of space at the outer edges of the first and last chips and 5dp on every
            // other side. Two neighbouring chips therefore sit 10dp apart, and a lone chip gets
            // 15dp on both sides.
            it.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    super.getItemOffsets(outRect, view, parent, state)
                    val position = parent.getChildLayoutPosition(view)
                    outRect.left =
                            if (position == 0) DensityUtils.dpToPx(15f) else DensityUtils.dpToPx(
                                5f)
                    outRect.right = if (position == indicatorAdapter.itemCount - 1) DensityUtils.dpToPx(
                        15f) else DensityUtils.dpToPx(5f)
                }
            })

        }
    }

    override fun initArguments(savedInstanceState: Bundle?) {
        super.initArguments(savedInstanceState)
        arguments?.apply {
            gender = getInt("key_gender", 0)
            // selectedRank falls back to the str_all_classification resource only when no string
            // was stored under the key.
            selectedRank = this.getString("key_rankselect", getString(R.string.str_all_classification))
            labelId = this.getInt("key_label_id", 0)
            labelType = this.getInt("key_label_type", -1)
        }
    }

    private fun showSelectedContent() {
        // The category view hides the chip strip and reuses the cached fragment. Any other rank
        // gets a new StoreRankFragmentV3 built from the current gender, rank and label. The event
        // is reported after either branch with the current checkedRankIndex.
        if (selectedRank == "全部分类") {
            rv_labels.visibility = View.GONE
            if (classificationFragment == null) {
                classificationFragment = RankClassificationFragment.newInstance(this.gender, this.selectedRank) { list ->
                    if (!list.isNullOrEmpty()) {
                        // Rebuilds the radios only when the list differs in size or in any entry.
                        // For example, current ["A","B"] and received ["A","C"] trigger a rebuild,
                        // while an identical list or an empty list leaves the radios alone.
                        var newData = list.size != this@StoreRankContainerFragmentV3.rankNames.size
                        if (!newData) {
                            list.forEachIndexed { index, name ->
                                if (name != rankNames[index]) newData = true
                            }
                        }
                        if (newData) {
                            this@StoreRankContainerFragmentV3.rankNames.clear()
                            this@StoreRankContainerFragmentV3.rankNames.addAll(list)
                            this@StoreRankContainerFragmentV3.buildRankRadios(this@StoreRankContainerFragmentV3.rankNames)
                        }
                    }
                }
            }

            // The classification fragment's callback is fixed when it is first created, so later
            // gender or rank changes do not reach it.
            showFragment(classificationFragment!!)

        } else {
            rv_labels.visibility = View.VISIBLE

            showFragment(
                StoreRankFragmentV3.FACTORY.newInstance(
                    gender,
                    this.selectedRank,
                    selectedLabel
                ) {
                    // Same change check as the classification callback: a rebuild happens only for
                    // a non-empty list that differs by size or by any entry.
                    if (!it.isNullOrEmpty()) {
                        var newData = it.size != rankNames.size
                        if (!newData) {
                            it.forEachIndexed { index, name ->
                                if (name != rankNames[index]) newData = true
                            }
                        }
                        if (newData) {
                            rankNames.clear()
                            rankNames.addAll(it)
                            buildRankRadios(rankNames)
                        }
                    }
                }
            )
        }
        EventReporter.reportPath("path_new_rankandsort_list_sidebarclick", mapOf("id" to checkedRankIndex))
    }


    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // -1 comes from clearCheck. An id equal to checkedRankIndex comes from the programmatic
        // check in buildRankRadios. Both are ignored, so neither reloads content.
        if (checkedId == -1 || checkedId == checkedRankIndex) {
            return
        }

        try {
            // The old rank returns to 14dp and the new one grows to 16dp. Any exception from
            // indexing radioButtons is swallowed, and the selection still proceeds.
            radioButtons[checkedRankIndex].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            radioButtons[checkedId].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        } catch (e: Exception) {

        }
        checkedRankIndex = checkedId
        val preRank = selectedRank
        // checkedId can index rankNames directly because createRankButton sets each id to its
        // index.
        selectedRank = rankNames[checkedId]
        // When leaving the category view, where the chip strip was hidden, the chips go back to
        // the first label. This makes the list fragment open on label 0 unless that chip was
        // already selected.
        if (preRank == "全部分类") {
            val lastPosition = indicatorAdapter.selectedPosition
            if (lastPosition != 0) {
                indicatorAdapter.selectedPosition = 0
                indicatorAdapter.notifyItemChanged(0)
                indicatorAdapter.notifyItemChanged(lastPosition)
                selectedLabel = indicatorAdapter.data[0]
                rv_labels.scrollToPosition(0)
            }
        }
        showSelectedContent()
    }


    private fun showFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(childFragmentManager, R.id.layout_container_framelayout, fragment)
    }

    override fun showRankResult(result: NewRankResultV2) {
        // A missing or empty rank list or label list shows the error page instead of partial
        // content.
        if (result.ranks.isNullOrEmpty() || result.labels.isNullOrEmpty()) {
            showLoadError()
            return
        }
        dismissLoading()

        labels = ArrayList(result.labels ?: listOf())
        // The last label whose id equals labelId (or the current label's id after the first load)
        // wins. With no match, indicatorPosition and selectedLabel keep their previous values.
        val targetLabelId = if (firstLoad) labelId else selectedLabel.id
        labels.forEachIndexed { index, newRankLabelsV2 ->
            if (newRankLabelsV2.id == targetLabelId) {
                indicatorPosition = index
                selectedLabel = newRankLabelsV2
            }
        }
        // The selected position is set before setNewData, so the new rows bind with the right chip
        // highlighted.
        indicatorAdapter.selectedPosition = indicatorPosition
        indicatorAdapter.setNewData(labels)
        rv_labels.scrollToPosition(indicatorPosition)

        // Replaces the list object entirely; the child-fragment callbacks compare against
        // whichever list is current when they run.
        rankNames = result.ranks?.toMutableList() ?: mutableListOf()
        buildRankRadios(rankNames)

        // Cleared only after buildRankRadios, because that method uses firstLoad to decide whether
        // to show content and the guide.
        firstLoad = false
    }


    private fun buildRankRadios(it: List<String>) {
        // Rebuilds every radio and resets checkedRankIndex to 0, then moves it to the last entry
        // equal to selectedRank.
        radioButtons.clear()
        rg_rank.removeAllViews()
        checkedRankIndex = 0
        it.forEachIndexed { index, s ->
            val radioButton = createRankButton(index, s)
            radioButtons.add(radioButton)
            rg_rank.addView(radioButton, index)
            if (s == selectedRank) {
                checkedRankIndex = index
            }
        }

        // If selectedRank did not match a later entry and is not 全部分类, index 1 is chosen. This
        // also happens when index 0 itself matches. For example, ranks ["全部分类","Hot"] with
        // selectedRank "Missing" end up checking "Hot".
        if (selectedRank.isNotEmpty() && checkedRankIndex == 0 && selectedRank != "全部分类") {
            checkedRankIndex = 1
        }

        if (radioButtons.size > checkedRankIndex) {
            // Posted so the check happens after the new views are attached. The listener ignores
            // this check because the id already equals checkedRankIndex. That is why the 16dp size
            // is set here, and why the first load calls showSelectedContent directly.
            rg_rank.post {
                rg_rank.clearCheck()
                rg_rank.check(checkedRankIndex)
                radioButtons[checkedRankIndex].setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f
                )
            }
            // Runs right away, before the posted check, so selectedRank is already the chosen
            // entry when showSelectedContent runs.
            selectedRank = it[checkedRankIndex]
            if (firstLoad) {
                showSelectedContent()
            }
        }

        // The preference is set before the guide is positioned. With fewer than two radios the
        // guide is therefore never shown later. When shown, its top margin is placed 10dp above
        // the bottom of the second radio, measured after layout.
        if (firstLoad && !PrefsManager.getInstance()
                .getBoolean("key_rank_classification_v3_guide_shown", false)
        ) {
            PrefsManager.getInstance()
                .putBoolean("key_rank_classification_v3_guide_shown", true)
            if (radioButtons.size > 1) {
                iv_guide.post {
                    iv_guide.visibility = View.VISIBLE
                    (iv_guide.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin =
                        radioButtons[1].bottom - DensityUtils.dpToPx(
                            10f
                        )
                }
            }
        }
    }

    private fun createRankButton(index: Int, rankName: String): RadioButton {

        // The themed context applies the RankRadioButton style. The transparent button drawable
        // hides the radio circle, so only the text and the selector background show the checked
        // state.
        val radioButton =
            RadioButton(ContextThemeWrapper(context, R.style.RankRadioButton)).apply {
                this.layoutParams = RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    ResUtils.getDimensionPixelSize(R.dimen.px_100)
                ).apply {
                    gravity = Gravity.CENTER
                }

                this.setButtonDrawable(ColorDrawable(Color.TRANSPARENT))
                this.gravity = Gravity.CENTER

                this.isChecked = false
                this.setTextColor(ResUtils.getColorStateList(R.color.selector_rank_text_check))
                this.background = ResUtils.getDrawable(R.drawable.selector_bg_rank_check_v2)
                this.text = rankName

                this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)

                this.setOnCheckedChangeListener(RankButtonTypefaceListener(this))
                // The id equals the index, which onCheckedChanged and buildRankRadios depend on to
                // look up rankNames and radioButtons.
                this.id = index

            }
        return radioButton
    }

    private class RankButtonTypefaceListener(private val button: RadioButton) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
            // Makes the checked rank bold and every unchecked rank normal weight, independent of
            // the text-size changes.
            button.typeface = Typeface.defaultFromStyle(if (isChecked) Typeface.BOLD else Typeface.NORMAL)
        }
    }


    fun onLoadRetry() {
        requestRankData()
    }

    override fun onPageResumed() {
        requestRankData()
    }

    // Does nothing while the presenter is null. The request uses the labelId given as an argument,
    // not the currently selected chip.
    private fun requestRankData() {
        presenter?.run {
            showLoading()
            loadRank(gender, labelId, selectedRank, labelType)
        }
    }

    override fun showLoadError() {
        dismissLoading()
        // Replaces the child container with an error page that is given this fragment as its
        // listener.
        showFragment(ErrorFragment.FACTORY.create(this))
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
