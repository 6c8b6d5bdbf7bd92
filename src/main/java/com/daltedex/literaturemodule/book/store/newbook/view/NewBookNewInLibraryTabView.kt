/*
 * Shows a row of tab titles above a ViewPager that holds one NewBookNewInLibraryChildView page per
 * rank. bindEntry builds a title list from the entry's ranks for the indicator through
 * setupNavigator. It then hands the same ranks to NewBookPagerAdapter, which creates and binds a
 * fresh child view per rank. The indicator is rebuilt on each bind but linked to the pager only
 * once, tracked by indicatorBound.
 */
package com.daltedex.literaturemodule.book.store.newbook.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity2

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView
import net.lucode.hackware.magicindicator.e.b

class NewBookNewInLibraryTabView : LinearLayout {

    /**
     * Created in the constructor with an empty list; pages appear only after bindEntry supplies
     * ranks.
     */
    private lateinit var pagerAdapter: NewBookPagerAdapter

    /**
     * True once the indicator and pager have been linked, so later binds don't link them again.
     */
    private var indicatorBound = false

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.layout_new_book_new_in_library, this)
        val dataList = mutableListOf<NewBookEntity2>()
        pagerAdapter = NewBookPagerAdapter(context!!, dataList)
        findViewById<ViewPager>(R.id.view_pager).adapter = pagerAdapter
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(PageChangeListener())
    }

    /**
     * Receives page events but acts on none of them.
     */
    private class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
        }

    }

    /**
     * Creates a new navigator on each call. Its tab count comes from the titles list, and a click
     * on a title switches the pager to that index.
     */
    private fun setupNavigator(titles: List<String>) {
        val navigator = CommonNavigator(context)
        navigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return titles.size
            }

            // Each title is bold at 15dp and uses the app main color when selected.
            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val title = ColorTransitionPagerTitleView(context).apply {
                    normalColor = Color.parseColor("#4c000000")
                    selectedColor = StringResources.getColor(R.color.app_main_color)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                    text = titles[index]
                    typeface = Typeface.DEFAULT_BOLD
                    setOnClickListener {
                        this@NewBookNewInLibraryTabView.findViewById<ViewPager>(R.id.view_pager)?.currentItem = index
                    }
                }
                return title
            }

            // The indicator line uses the app main color and accelerates at its start edge and
            // decelerates at its end edge while moving between tabs.
            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context).apply {
                    this.mode = 2
                    lineWidth = b.a(context, 16.0).toFloat()
                    lineHeight = b.a(context, 2.0).toFloat()
                    roundRadius = b.a(context, 2.0).toFloat()
                    setColors(StringResources.getColor(R.color.app_main_color))
                    startInterpolator = AccelerateInterpolator()
                    endInterpolator = DecelerateInterpolator(2.0f)
                }
                return indicator
            }

        }

        findViewById<MagicIndicator>(R.id.tab_layout)?.let { it.navigator = navigator }
        // Linking happens only on the first call; later calls just replace the navigator.
        if (!indicatorBound) {
            ViewPagerHelper.bind(findViewById(R.id.tab_layout),findViewById(R.id.view_pager))
            indicatorBound = true
        }
        findViewById<MagicIndicator>(R.id.tab_layout).b(0)
    }

    /**
     * A null ranks list gives zero tabs and leaves the existing pages untouched, because the pager
     * data is replaced only when ranks is non-null.
     */
    fun bindEntry(entry: NewBookEntity2,rankPosition: Int) {
        val titles = mutableListOf<String>()
        // Ranks with a null title get a tab with an empty title, so each tab matches its page.
        entry.ranks?.forEach {
            titles.add(it.title ?: "")
        }
        setupNavigator(titles)
        entry.ranks?.let {
            pagerAdapter.setData(it.toMutableList(),rankPosition)
        }
    }

    /**
     * entries is the list passed in by the tab view and is cleared and refilled by setData.
     * childViews holds one bound child view per entry, in the same order.
     */
    class NewBookPagerAdapter(private val context: Context, private val entries: MutableList<NewBookEntity2>) : PagerAdapter() {
        /**
         * Only views are removed; any other page key is ignored.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            if(obj !is View) return
            container.removeView(obj)
        }

        /**
         * POSITION_NONE makes the ViewPager drop every existing page after notifyDataSetChanged
         * and instantiate them again from the new childViews.
         */
        override fun getItemPosition(obj: Any): Int {
            return POSITION_NONE
        }

        override fun getCount(): Int {
           return  entries.size
        }

        /**
         * Adds the prebuilt child view for the position to the container and returns it as the
         * page key; isViewFromObject then matches the view to that key by equality.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            if(position >= childViews.size) return ""
            container.addView(childViews[position])
            return childViews[position]
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        private val childViews = mutableListOf<NewBookNewInLibraryChildView>()

        /**
         * Clears both lists, builds and binds one child view per entry with the same rankPosition,
         * then refreshes the pager. Example: three ranks give three child views at indices 0 to 2,
         * and getCount returns 3.
         */
        fun setData(data: List<NewBookEntity2>, rankPosition: Int) {
            entries.clear()
            childViews.clear()
            data.forEach {
                val view = NewBookNewInLibraryChildView(context, null)
                view.bindEntity(it,rankPosition)
                childViews.add(view)
            }
            entries.addAll(data)
            notifyDataSetChanged()
        }

    }
}
