/*
 * Shows a report screen: a text made by formatting joy_mine_012 with act_about_contact, and a
 * title bar with a divider and a back arrow that finishes the activity. Views are found through an
 * id-keyed cache.
 */
package com.daltedex.literaturemodule.user.mine.about

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R

class UserReportActivity : BaseMvpFragmentActivity<ModelBoundPresenter>() {

  override fun getPresenterClass(): Class<out ModelBoundPresenter> {
    return ModelBoundPresenter::class.java
  }

  override fun getLayoutResId(): Int {
    return R.layout.layout_user_report
  }

  override fun initViews() {
    // The contact string appears only if joy_mine_012 holds a matching format placeholder;
    // String.format ignores extra arguments.
    getViewById<TextView>(R.id.tvUserReport)!!.text = String.format(getString(R.string.joy_mine_012), getString(R.string.act_about_contact))
    getViewById<TitleBar>(R.id.titlebarWhite)!!.apply {
      setTitle(getString(R.string.joy_mine_010))
      setLineVisibility(View.VISIBLE)
      setLeftImageVisible(true)
      setUpLeftImage(object : TitleBar.OnLeftImageClickListener {
        override fun onLeftImageClick(): Boolean {
          this@UserReportActivity.finish()
          return false
        }
      })
    }
  }

  /**
   * Same rules as in AboutActivity: ids whose lookup returned null are looked up again, and found
   * views are reused for the activity's life.
   */
  private var viewCache: HashMap<Int, View?>? = null

  @Suppress("UNCHECKED_CAST")
  fun <T : View> getViewById(@IdRes viewId: Int): T? {
    if (viewCache == null) viewCache = hashMapOf()
    var view = viewCache?.get(viewId)
    if (view == null) {
      view = findViewById(viewId)
      viewCache?.put(viewId, view)
    }
    return view as T?
  }
}
