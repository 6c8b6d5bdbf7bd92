/*
 * Builds the About screen: a title bar whose back arrow finishes the activity, a version line, and
 * a contact text whose mail links open a mail chooser. It also has agreement and privacy entries
 * that open their string resources in the native web view. Taps on the logo and on the name feed
 * one shared tap counter, and five quick logo taps show ShowChannelFragment. Views are found
 * through getViewById, which keeps them in a cache keyed by id.
 */
package com.daltedex.literaturemodule.user.mine.about

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatImageView
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.AppInfoUtil
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.TitleBar
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.textview.QMUILinkTextView

class AboutActivity : BaseMvpFragmentActivity<MvpBinder>(), MvpContract {

  override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

  private lateinit var mUserService: String
  private lateinit var mUserPrivacy: String
  private val linkClickListener = object : QMUILinkTextView.OnLinkClickListener {
    override fun onWebUrlLinkClick(url: String) {
    }

    override fun onTelLinkClick(phoneNumber: String) {
    }

    // Builds an ACTION_SENDTO intent with a mailto: URI for the tapped address and the app name as
    // subject, shown through a chooser. Any exception, such as no app to handle it, is caught so
    // the tap does not take the screen down.
    override fun onMailLinkClick(mailAddress: String) {
      try {
        Intent(Intent.ACTION_SENDTO).apply {
          data = Uri.parse(String.format("mailto:%s", mailAddress))
          putExtra(Intent.EXTRA_SUBJECT, ResUtils.getString2(R.string.novel_app_name))
          putExtra(Intent.EXTRA_TEXT, "")
        }.let { startActivity(Intent.createChooser(it, "Send Mail")) }
      } catch (e: Exception) {
      }
    }

  }

  override fun getLayoutResId(): Int {
    return R.layout.literature_act_about
  }

  override fun initData() {
    QMUIStatusBarHelper.setStatusBarLightMode(this)
    // Only the first title bar lookup calls findViewById; the next two come from the cache.
    getViewById<TitleBar>(R.id.titleBar)!!.setTitle(getString(R.string.joy_mine_005))
    getViewById<TitleBar>(R.id.titleBar)!!.setLeftImageVisible(true)
    getViewById<TitleBar>(R.id.titleBar)!!.setUpLeftImage(object : TitleBar.OnLeftImageClickListener {
      override fun onLeftImageClick(): Boolean {
        finish()
        return false
      }
    })

    // The version name is appended straight after joy_mine_009, with no separator added here.
    val version = AppInfoUtil.getVersionName(this)
    getViewById<ManropeRegularTextView>(R.id.appVersion)!!.text = (ResUtils.getString2(R.string.joy_mine_009) + version)

    val appContact = getViewById<QMUILinkTextView>(R.id.appContact)!!
    getViewById<QMUILinkTextView>(R.id.appContact)!!.setTypeface(TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf"))
    // The text is joy_mine_011 followed by act_about_contact. Only on API 28 and up does the
    // appended part get the semi-bold face, because TypefaceSpan(Typeface) exists only from that
    // level. Older devices show it in the regular face set just above.
    appContact.text = SpannableStringBuilder().also {
      it.append(getString(R.string.joy_mine_011))
      it.run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          val typefaceSpan = TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_SemiBold.ttf"))
          // start is taken before appending, so the span covers exactly the contact string, e.g. a
          // 10-char prefix and a 15-char contact give the range 10 to 25.
          val start = it.length
          append(getString(R.string.act_about_contact))
          setSpan(typefaceSpan, start, it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        } else {
          append(getString(R.string.act_about_contact))
        }
      }
    }.let { SpannedString(it) }

    appContact.setOnLinkClickListener(linkClickListener)

    // These are the four views whose ids onViewClick tells apart.
    bindClickListeners(
        getViewById<AppCompatImageView>(R.id.appLogo)!!,
        getViewById<ManropeBoldTextView>(R.id.appName)!!,
        getViewById<FrameLayout>(R.id.appAgreement)!!,
        getViewById<FrameLayout>(R.id.appPrivacy)!!
    )

  }

  /**
   * The agreement and privacy cases fill their lateinit field from the string resource before
   * opening it. The two fields are only read right after that assignment.
   */
  override fun onViewClick(view: View) {
    when (view.id) {
      R.id.appLogo -> handleSecretClick("CHANNEL")
      R.id.appName -> handleSecretClick("DEBUG")
      R.id.appAgreement -> getString(R.string.about_me_user_service_txt).let { u ->
        mUserService = u
        ActivityLauncher.startNativeWebView(this, mUserService)
      }
      R.id.appPrivacy -> getString(R.string.about_me_user_privacy_txt).let { u ->
        mUserPrivacy = u
        ActivityLauncher.startNativeWebView(this, mUserPrivacy)
      }
    }
  }

  private val clickLimit = 5
  /**
   * Holds the times of the last clickLimit taps, oldest first. It starts as zeros and is reset to
   * zeros after the action fires, so a new full run of taps is needed each time. Logo and name
   * taps share it, so mixed taps count together toward whichever view is tapped last.
   */
  private var clickTimes = LongArray(clickLimit)
  private val clickIntervalMillis = 1000L

  // Runs the hidden action once clickLimit taps happen within clickIntervalMillis.
  private fun handleSecretClick(action: String) {
    // Shifting left drops the oldest time. Taps at 5000, 5200, 5400, 5600 and 5800 fire, since
    // 5000 >= 5800 - 1000. If the first were at 4700 they would not, but a next tap at 6000 fires,
    // since 5200 >= 5000.
    System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.size - 1)
    clickTimes[clickTimes.size - 1] = SystemClock.uptimeMillis()
    if (clickTimes[0] >= (SystemClock.uptimeMillis() - clickIntervalMillis)) {
      clickTimes = LongArray(clickLimit)
      handleSecretAction(action)
    }
  }

  private fun handleSecretAction(action: String) {
    when (action) {
      "CHANNEL" -> {
        ShowChannelFragment().also { f ->
          f.show(supportFragmentManager, "ShowChannelFragment")
        }
      }
      "DEBUG" -> {
      }
    }
  }

  /**
   * Created on the first lookup and kept for the activity's life.
   */
  private var viewCache: HashMap<Int, View?>? = null

  /**
   * A null from findViewById is stored but fails the null check, so that id is looked up again on
   * the next call. Found views are reused from then on. T is unchecked, so asking for the wrong
   * type fails with ClassCastException where the result is used.
   */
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
