/*
 * A row of five tappable shortcut slots for the book store, each with an icon and a title. The
 * layout is inflated once, and every slot container sends its taps to the same onClick. bind
 * stores the channel id and a callback, takes the entity's shortcut list, and styles each slot in
 * list order. The icon comes from the shortcut's image URL, or else from a drawable picked by its
 * type. A tap turns the container id into a slot index, opens that shortcut's protocol and reports
 * a click event, so bind must set a shortcut list before any tap.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.PrefsManager
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.Shortcut
import com.daltedex.literaturemodule.utils.ImageLoaderUtils
import com.daltedex.literaturemodule.utils.ScreenUtils
import com.daltedex.literaturemodule.webview.WebUrlParser
import java.util.LinkedHashMap

class BookStoreNavigationView(context: Context, set: AttributeSet?) : ConstraintLayout(context, set), View.OnClickListener {

    /**
     * Only bind assigns this, and only when shortcuts is non-null; onClick reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var beanList: List<Shortcut>
    /**
     * Appended to the preference key and included in both click events.
     */
    private var channelId: Int = 0

    /**
     * Only the third slot invokes this, always with 2.
     */
    private var onItemClickListener: ((Int) -> Unit)? = null

    /**
     * Position i is the icon of slot i. Being lazy, the lookups run on first use, after init has
     * inflated the layout.
     */
    private val viewList: ArrayList<ImageView> by lazy {
        arrayListOf(findViewById<ImageView>(R.id.holder_store_navigation_ranking),
                findViewById<ImageView>(R.id.holder_store_navigation_end),
                findViewById<ImageView>(R.id.holder_store_navigation_new),
                findViewById<ImageView>(R.id.holder_store_navigation_women),
                findViewById<ImageView>(R.id.holder_store_navigation_select)
        )
    }
    private val textViewList: ArrayList<TextView>  by lazy {
        arrayListOf(findViewById<TextView>(R.id.tv_name_first),
                findViewById<TextView>(R.id.tv_name_second),
                findViewById<TextView>(R.id.tv_name_third),
                findViewById<TextView>(R.id.tv_name_four),
                findViewById<TextView>(R.id.tv_name_five)
        )
    }

    /**
     * loadShortcutIcon picks from this by shortcut type, not by slot: type 4 takes index 4 and
     * type 5 takes index 3.
     */
    private val iconResIdList: ArrayList<Int>  by lazy {
        arrayListOf(
                R.drawable.novel_book_city_top,
                R.drawable.novel_book_city_sort,
                R.drawable.novel_book_city_random,
                R.drawable.novel_book_city_recommend,
                R.drawable.novel_book_city_list
        )
    }

    init {
        // Passing this as the root attaches the inflated children, so the findViewById calls below
        // can find the groups.
        LayoutInflater.from(context).inflate(R.layout.layout_store_new_navigation, this)
        // All five groups share this listener; onClick tells them apart by view id.
        findViewById<LinearLayout>(R.id.group_first).apply {
            this.setOnClickListener(this@BookStoreNavigationView)
        }
        findViewById<LinearLayout>(R.id.group_second).apply {
            this.setOnClickListener(this@BookStoreNavigationView)
        }
        findViewById<LinearLayout>(R.id.group_third).apply {
            this.setOnClickListener(this@BookStoreNavigationView)
        }
        findViewById<LinearLayout>(R.id.group_four).apply {
            this.setOnClickListener(this@BookStoreNavigationView)
        }
        findViewById<LinearLayout>(R.id.group_five).apply {
            this.setOnClickListener(this@BookStoreNavigationView)
        }
    }

    private fun bindShortcut(bean: Shortcut, index: Int) {
        loadShortcutIcon(bean, index)
    }

    fun bind(bean: BookCityEntity, channelId: Int, itemClickListener: ((Int) -> Unit)?) {
        this.channelId = channelId
        this.onItemClickListener = itemClickListener
        // A null shortcut list leaves the stored list and every view exactly as before.
        bean.shortcuts?.let { list ->
            beanList = list
            // A list of four or five hides groups four and five and the fifth icon holder; any
            // other size leaves visibility unchanged.
            when(list.size){
                4-> {
                    findViewById<LinearLayout>(R.id.group_four).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.group_five).visibility = View.GONE
                    findViewById<ImageView>(R.id.holder_store_navigation_select).visibility = View.GONE
                }
                5-> {
                    findViewById<LinearLayout>(R.id.group_four).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.group_five).visibility = View.GONE
                    findViewById<ImageView>(R.id.holder_store_navigation_select).visibility = View.GONE
                }
            }
            // Entry i fills slot i, so a three-item list fills slots 0 to 2. Each filled slot gets
            // zero padding, 14dp normal-weight text and a 30dp square icon.
            list.forEachIndexed { index, shortcut ->
                textViewList[index].setPadding(0,0,0,0)
                textViewList[index].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
                textViewList[index].setTypeface(textViewList[index].typeface, Typeface.NORMAL)
                viewList[index].layoutParams.width = ScreenUtils.dpToPx(30F)
                viewList[index].layoutParams.height = ScreenUtils.dpToPx(30F)
                textViewList[index].text = shortcut.title
                bindShortcut(shortcut ,index)
            }
        }
    }

    override fun onClick(view: View?) {
        // Each slot container maps to its own index, and any other id falls back to 0.
        val index = when (view?.id) {
            R.id.group_first -> {
                WebUrlParser.dispatchUrlQuietly(context, beanList[0].protocol)
                0
            }
            R.id.group_second -> {
                WebUrlParser.dispatchUrlQuietly(context, beanList[1].protocol)
                1
            }
            R.id.group_third -> {
                val bean = beanList[2]
                WebUrlParser.dispatchUrlQuietly(context, bean.protocol)
                // Only type 3 stores its update time, under a per-channel key (channel 7 uses
                // "store_new_book_update_time7"), and reports new_upgrade_click.
                if (bean.type == 3) {
                    bean.ranking_update_time?.let { updateTime ->
                        PrefsManager.getInstance().putString("store_new_book_update_time" + channelId, updateTime)
                    }
                    EventReporter.reportPath("path_book_city", LinkedHashMap<String, Any>().apply {
                        put("new_upgrade_click", 1)
                        put("channel", channelId.toString())
                    })
                }
                // Fires for the third slot whatever its type is.
                onItemClickListener?.invoke(2)
                2
            }
            R.id.group_four -> {
                WebUrlParser.dispatchUrlQuietly(context, beanList[3].protocol)
                3
            }
            R.id.group_five -> {
                WebUrlParser.dispatchUrlQuietly(context, beanList[4].protocol)
                4
            }
            else -> 0
        }
        // The reported value is "<channelId>_<protocol>", for example channel 7 with protocol p
        // gives "7_p".
        if (beanList.isNotEmpty()) {
            EventReporter.reportValue("path_book_city", "key_shortcut_click", "${channelId}_${beanList[index].protocol}")
        }
    }

    private fun loadShortcutIcon(bean: Shortcut, index: Int) {
        // With an image URL, only type 1 forces the icon visible, and then the remote image is
        // loaded for every type.
        if (!bean.image.isNullOrEmpty()) {
            if (bean.type == 1) {
                viewList[index].visibility = View.VISIBLE
            }
            ImageLoaderUtils.loadImage(bean.image!!, viewList[index])
        } else {
            // Without an image, the type selects a bundled drawable, and only type 1 forces the
            // icon visible. Any other type sets nothing, so the icon keeps its previous image.
            when (bean.type) {
                1 -> {
                    viewList[index].visibility = View.VISIBLE
                    viewList[index].setImageResource(iconResIdList[0])
                }
                2 -> {
                    viewList[index].setImageResource(iconResIdList[1])
                }
                3 -> {
                    viewList[index].setImageResource( iconResIdList[2])
                }
                4 -> {
                    viewList[index].setImageResource(iconResIdList[4])
                }
                5 -> {
                    viewList[index].setImageResource(iconResIdList[3])
                }
            }

        }
    }
}
