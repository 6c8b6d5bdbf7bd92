/*
 * Lets a PreferenceActivity use AppCompat. Content views, the menu inflater, title changes and
 * lifecycle events are routed to one AppCompatDelegate, which is created lazily with the activity
 * as its own callback. onCreate prepares the window and the delegate before the framework's own
 * creation runs. After creation, the preference list's dividers and padding are removed. Support
 * action mode callbacks do nothing, and no custom action mode is supplied.
 */
package com.garsalia.components.info.util

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceActivity
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ListView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ActionMode

abstract class CompactActivity : PreferenceActivity(), AppCompatCallback {
    /**
     * Created on first use by getAppCompatDelegate and then shared by every override, so all of
     * them act on the same delegate.
     */
    private var delegate: AppCompatDelegate? = null

    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        getAppCompatDelegate()!!.addContentView(view, params)
    }

    /**
     * Creates the delegate on the first call, passing this activity as both host and callback.
     * After that it always returns a non-null value, which the !! at each call site relies on.
     */
    private fun getAppCompatDelegate(): AppCompatDelegate? {
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, this)
        }
        return this.delegate
    }

    override fun getMenuInflater(): MenuInflater {
        return getAppCompatDelegate()!!.getMenuInflater()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getAppCompatDelegate()!!.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The hardware acceleration flag is added only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
        // Window features must be requested before any content is set, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // installViewFactory has to precede super.onCreate so that AppCompat's inflater factory is
        // in place before any view is inflated.
        getAppCompatDelegate()!!.installViewFactory()
        getAppCompatDelegate()!!.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        getAppCompatDelegate()!!.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        getAppCompatDelegate()!!.onPostCreate(savedInstanceState)
        // When the preference list exists, its dividers and padding are removed so that rows sit
        // flush with no separators.
        val lv: ListView? = listView
        if (lv != null) {
            lv.setDivider(null)
            lv.setDividerHeight(0)
            lv.setPadding(0, 0, 0, 0)
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        getAppCompatDelegate()!!.onPostResume()
    }

    override fun onStop() {
        super.onStop()
        getAppCompatDelegate()!!.onStop()
    }

    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        getAppCompatDelegate()!!.setTitle(title)
    }

    /**
     * All three setContentView variants go through the delegate, so AppCompat builds and owns the
     * content layout.
     */
    override fun setContentView(@LayoutRes layoutResID: Int) {
        getAppCompatDelegate()!!.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        getAppCompatDelegate()!!.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        getAppCompatDelegate()!!.setContentView(view, params)
    }

    /**
     * Returning null lets the delegate start the action mode itself rather than the activity
     * supplying one.
     */
    override fun onWindowStartingSupportActionMode(callback: ActionMode.Callback): ActionMode? {
        return null
    }

    override fun onSupportActionModeFinished(mode: ActionMode) {

    }

    override fun onSupportActionModeStarted(mode: ActionMode) {

    }
}
