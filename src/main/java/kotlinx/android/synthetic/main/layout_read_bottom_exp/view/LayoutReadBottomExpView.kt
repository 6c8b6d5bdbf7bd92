// Accessors for the views of layout layout_read_bottom_exp, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_read_bottom_exp.view

import android.view.View
import com.daltedex.literaturemodule.R
/**
 * Each read repeats the findViewById search from the receiver, so the receiver must be this
 * layout's root or an ancestor, and hot paths should read once and reuse the result.
 */
val View.img_read_bottom_bright: android.widget.ImageView get() = findViewById(R.id.img_read_bottom_bright)
val View.img_read_bottom_catalog: android.widget.ImageView get() = findViewById(R.id.img_read_bottom_catalog)
val View.img_read_bottom_light: android.widget.ImageView get() = findViewById(R.id.img_read_bottom_light)
val View.img_read_bottom_setting: android.widget.ImageView get() = findViewById(R.id.img_read_bottom_setting)
/**
 * The layout_read_bottom_* containers are typed as plain View, which is enough for click handling
 * and visibility; their icons and labels are reached through the separate img_ and tv_ getters.
 */
val View.layout_read_bottom_bright: android.view.View get() = findViewById(R.id.layout_read_bottom_bright)
val View.layout_read_bottom_catalog: android.view.View get() = findViewById(R.id.layout_read_bottom_catalog)
val View.layout_read_bottom_night: android.view.View get() = findViewById(R.id.layout_read_bottom_night)
val View.layout_read_bottom_setting: android.view.View get() = findViewById(R.id.layout_read_bottom_setting)
val View.ll_action: android.view.View get() = findViewById(R.id.ll_action)
val View.ll_chapter: android.view.View get() = findViewById(R.id.ll_chapter)
/**
 * SeekBar progress is clamped to the bar's configured range, so values set from chapter counts
 * outside it are pinned at the ends.
 */
val View.read_sb_chapter_progress: android.widget.SeekBar get() = findViewById(R.id.read_sb_chapter_progress)
val View.read_tv_next_chapter: android.widget.TextView get() = findViewById(R.id.read_tv_next_chapter)
val View.read_tv_pre_chapter: android.widget.TextView get() = findViewById(R.id.read_tv_pre_chapter)
/**
 * Typed FrameLayout, so children added to it stack in the same area unless their layout params say
 * otherwise.
 */
val View.rl_container: android.widget.FrameLayout get() = findViewById(R.id.rl_container)
val View.tv_read_bottom_bright_text: android.widget.TextView get() = findViewById(R.id.tv_read_bottom_bright_text)
val View.tv_read_bottom_catalog_text: android.widget.TextView get() = findViewById(R.id.tv_read_bottom_catalog_text)
val View.tv_read_bottom_night_text: android.widget.TextView get() = findViewById(R.id.tv_read_bottom_night_text)
val View.tv_read_bottom_setting_text: android.widget.TextView get() = findViewById(R.id.tv_read_bottom_setting_text)
