// Accessors for the views of layout dialog_shorts_playlists, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.dialog_shorts_playlists

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * shorts_playlists_close is typed as View, enough for setOnClickListener or visibility changes; a
 * lookup by id returns the first match in a depth-first search of the receiver's tree.
 */
val Activity.shorts_playlists_close: android.view.View get() = findViewById(R.id.shorts_playlists_close)
/**
 * Reading through a Fragment is valid only between the creation and destruction of its view;
 * requireView() throws outside that span, for example from a callback that fires after the view is
 * gone.
 */
val Fragment.shorts_playlists_close: android.view.View get() = requireView().findViewById(R.id.shorts_playlists_close)
val Dialog.shorts_playlists_close: android.view.View get() = findViewById(R.id.shorts_playlists_close)
val View.shorts_playlists_close: android.view.View get() = findViewById(R.id.shorts_playlists_close)
val Activity.shorts_playlists_episodes: android.widget.TextView get() = findViewById(R.id.shorts_playlists_episodes)
val Fragment.shorts_playlists_episodes: android.widget.TextView get() = requireView().findViewById(R.id.shorts_playlists_episodes)
val Dialog.shorts_playlists_episodes: android.widget.TextView get() = findViewById(R.id.shorts_playlists_episodes)
val View.shorts_playlists_episodes: android.widget.TextView get() = findViewById(R.id.shorts_playlists_episodes)
/**
 * shorts_playlists_tab is returned as a MagicIndicator, so a view with this id of any other class
 * fails the cast when the property is read.
 */
val Activity.shorts_playlists_tab: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.shorts_playlists_tab)
val Fragment.shorts_playlists_tab: net.lucode.hackware.magicindicator.MagicIndicator get() = requireView().findViewById(R.id.shorts_playlists_tab)
val Dialog.shorts_playlists_tab: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.shorts_playlists_tab)
val View.shorts_playlists_tab: net.lucode.hackware.magicindicator.MagicIndicator get() = findViewById(R.id.shorts_playlists_tab)
val Activity.shorts_playlists_title: android.widget.TextView get() = findViewById(R.id.shorts_playlists_title)
val Fragment.shorts_playlists_title: android.widget.TextView get() = requireView().findViewById(R.id.shorts_playlists_title)
val Dialog.shorts_playlists_title: android.widget.TextView get() = findViewById(R.id.shorts_playlists_title)
val View.shorts_playlists_title: android.widget.TextView get() = findViewById(R.id.shorts_playlists_title)
/**
 * Every read repeats the search, so code that wires the ViewPager2 to the tab indicator can fetch
 * both once and pass the same instances around.
 */
val Activity.shorts_playlists_viewpager: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.shorts_playlists_viewpager)
val Fragment.shorts_playlists_viewpager: androidx.viewpager2.widget.ViewPager2 get() = requireView().findViewById(R.id.shorts_playlists_viewpager)
val Dialog.shorts_playlists_viewpager: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.shorts_playlists_viewpager)
val View.shorts_playlists_viewpager: androidx.viewpager2.widget.ViewPager2 get() = findViewById(R.id.shorts_playlists_viewpager)
