/*
 * Shows one rank category: a RadioGroup of rank names whose checked entry picks which list
 * StoreRankFragmentV2 shows in the child container. Data comes either preloaded through
 * createInstance arguments, shown at once in initView, or from StoreRankPresenterV2 via
 * fetchRankStore. The presenter answers through onFetchRankSuccess or onFetchRankFail. Checking
 * another button updates rankSelect and requests again, and a failure swaps in ErrorFragment,
 * whose retry goes back through fetchData. A null or empty books means the next check or retry
 * must fetch.
 */
package com.daltedex.literaturemodule.book.store.rankv2

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.Fragment

import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rankv2.contract.RankPresenterContract
import com.daltedex.literaturemodule.book.store.rankv2.contract.RankStoreView
import com.daltedex.literaturemodule.book.store.rankv2.bean.JumpParameter
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankLabelsV2
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankResultV2
import com.daltedex.literaturemodule.book.store.rankv2.presenter.StoreRankPresenterV2
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageRetryListener
import com.daltedex.literaturemodule.utils.FragmentUtils

class StoreRankContainerFragmentV2 : BaseMvpFragment<RankPresenterContract>(),
        RankStoreView,
        PageRetryListener,
        RadioGroup.OnCheckedChangeListener {

    private var jumpParameter: JumpParameter? = null
    private var gender: Int = 0
    /**
     * Loaded books; null means nothing is loaded, which fetchData and onCheckedChanged treat as a
     * reason to request.
     */
    private var books: List<Book>? = null
    private var ranks: List<String>? = null
    private var rankLabel: NewRankLabelsV2? = null
    /**
     * Index of the button held as checked, which is also that button's view id, because
     * createRankButton sets id to its index.
     */
    private var checkedIndex: Int = 0
    private var description: String? = ""
    /**
     * Rank name sent with each request and used to mark the matching button as checked.
     */
    private var rankSelect = ""

    override fun registerPresenter(): Class<out RankPresenterContract> {
        return StoreRankPresenterV2::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_container_framelayout_v2
    }

    /**
     * Kept in the same order as ranks, so list position, view id and ranks index all line up.
     */
    private val radioButtons = mutableListOf<RadioButton>()

    override fun initView() {
        // Registered before addRankButtons so that checking the stored button also runs
        // onCheckedChanged.
        requireView().findViewById<RadioGroup>(R.id.rg_rank).setOnCheckedChangeListener(this)

        arguments?.apply {
            gender = getInt(KEY_GENDER, 0)
            rankLabel = getParcelable(KEY_LABEL) as NewRankLabelsV2?
            rankSelect = getString(KEY_RANKSELECT, getString(R.string.popularity_list))
            books = getParcelableArrayList(KEY_BOOKS)
            ranks = getStringArrayList(KEY_RANKLIST)
            description = getString(KEY_DES, "")
            jumpParameter = getParcelable(KEY_JUMP)
        }

        addRankButtons(ranks)
        // With preloaded books the list is shown at once; otherwise fetchData performs the first
        // request.
        books?.let {
            rankLabel?.run {
                showFragment(StoreRankFragmentV2.newInstance(gender, this, rankSelect, it, description, jumpParameter))
            }
        }
    }

    /**
     * Unlike fetchData, this requests even when books are loaded; it does nothing while there is
     * no presenter or no label.
     */
    private fun requestRanks() {
        presenter?.run {
            rankLabel?.run {
                showLoading()
                fetchRankStore(gender, this.id, rankSelect, this.type)
            }
        }
    }

    /**
     * Skips the request when books already arrived through arguments or an earlier success.
     */
    override fun fetchData() {
        presenter?.run {
            if (books == null) {
                rankLabel?.run {
                    showLoading()
                    fetchRankStore(gender, this.id, rankSelect, this.type)
                }
            }
        }
    }

    /**
     * Called from ErrorFragment; onFetchRankFail cleared books, so fetchData will request again.
     */
    override fun onRetry() {
        fetchData()
    }

    override fun onFetchRankSuccess(result: NewRankResultV2) {
        dismissLoading()
        ranks = result.ranks
        books = result.books
        description = result.description
        jumpParameter = result.jumpParameter
        val rg = requireView().findViewById<RadioGroup>(R.id.rg_rank)
        // Buttons are built only on the first result; later results keep the existing group, so
        // the current selection and ids stay in place.
        if (rg.childCount == 0) {
            addRankButtons(result.ranks)
        }
        books?.let {
            rankLabel?.run {
                showFragment(StoreRankFragmentV2.newInstance(gender, this, rankSelect, it, description, jumpParameter))
            }
        }
    }

    /**
     * Rebuilds the group from scratch and moves checkedIndex to the entry equal to rankSelect; if
     * none matches, checkedIndex keeps its old value. For example, ranks [A, B, C] with rankSelect
     * B checks index 1. The bounds test skips checking when ranks is null or too short.
     */
    private fun addRankButtons(ranks: List<String>?) {
        radioButtons.clear()
        requireView().findViewById<RadioGroup>(R.id.rg_rank).removeAllViews()

        ranks?.forEachIndexed { index, rank ->
            val rb = createRankButton(index, rank)
            radioButtons.add(rb)
            requireView().findViewById<RadioGroup>(R.id.rg_rank).addView(rb, index)
            if (rank == rankSelect) {
                checkedIndex = index
            }
        }

        if (radioButtons.size > checkedIndex) {
            radioButtons[checkedIndex].isChecked = true
        }
    }

    private fun createRankButton(index: Int, rank: String?): RadioButton {
        return RadioButton(ContextThemeWrapper(context, R.style.RankRadioButton))
                .apply {
                    layoutParams = RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, StringResources.instance.getDimensionPixelSize(R.dimen.px_100))
                            .apply {
                                gravity = Gravity.CENTER
                            }
                    // A transparent button drawable hides the radio circle, so the background
                    // selector alone shows the checked state.
                    setButtonDrawable(ColorDrawable(Color.TRANSPARENT))
                    gravity = Gravity.CENTER
                    // Checking is left to addRankButtons, so at most the one stored button gets
                    // checked.
                    isChecked = false
                    setTextColor(StringResources.instance.getColorStateList(R.color.selector_rank_text_check))
                    background = StringResources.instance.getDrawable(R.drawable.selector_bg_rank_check_v2)
                    text = rank
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                    // Using the index as id lets onCheckedChanged read ranks[checkedId] directly.
                    id = index
                }
    }

    private fun showFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(childFragmentManager, R.id.layout_container_framelayout, fragment)
    }

    override fun onFetchRankFail() {
        // The error page gets this fragment as its retry listener.
        showFragment(ErrorFragment.newInstance(this))
        books = null
        dismissLoading()
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Requests when a different button is picked, or when the same one is picked while nothing
        // is loaded. So when addRankButtons re-checks the stored index with books present, no
        // request is made.
        if (checkedId != checkedIndex || (books?.size ?: 0) <= 0) {
            checkedIndex = checkedId
            ranks?.let {
                rankSelect = it[checkedIndex]
            }
            requestRanks()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {

        private const val KEY_GENDER = "key_gender"
        private const val KEY_LABEL = "key_lable"
        private const val KEY_RANKSELECT = "key_rankselect"
        private const val KEY_RANKLIST = "key_ranklist"
        private const val KEY_BOOKS = "key_books"
        private const val KEY_DES = "key_des"
        const val KEY_JUMP = "key_jump"

        /**
         * Lists are copied into ArrayList because Bundle stores only that list type. A null ranks,
         * books or jumpParameter leaves its key absent, so initView reads it back as null.
         */
        fun createInstance(gender: Int, label: NewRankLabelsV2,
                           rankSelect: String?, ranks: List<String>?,
                           books: List<Book>?, description: String?,
                           jumpParameter: JumpParameter?): StoreRankContainerFragmentV2 {

            val fragment = StoreRankContainerFragmentV2()
            val bundle = Bundle()
            bundle.putInt(KEY_GENDER, gender)
            bundle.putParcelable(KEY_LABEL, label)
            bundle.putString(KEY_RANKSELECT, rankSelect)
            ranks?.let { bundle.putStringArrayList(KEY_RANKLIST, ArrayList(it)) }
            books?.let { bundle.putParcelableArrayList(KEY_BOOKS, ArrayList(it)) }
            bundle.putString(KEY_DES, description)
            jumpParameter?.let { bundle.putParcelable(KEY_JUMP, it) }
            fragment.arguments = bundle
            return fragment
        }
    }

}
