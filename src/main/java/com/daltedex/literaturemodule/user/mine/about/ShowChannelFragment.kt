/*
 * Shows a centered, wrap-content dialog listing the version name and the values of AppMaster's
 * getCode, getTime and getName. It also lists a fixed release label and the token from
 * Account2.getToken(). onCreateView inflates frag_show_channel, keeps its text views and removes
 * the dialog title. onActivityCreated, which the lifecycle runs after it, styles the window and
 * fills those views. A tap anywhere on the content dismisses the dialog.
 */
package com.daltedex.literaturemodule.user.mine.about

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import com.daltedex.dialer.base.account.Account2
import com.daltedex.library.app.AppMaster
import com.daltedex.library.base.BaseSafeDialogFragment
import com.daltedex.library.utils.AppInfoUtil
import com.daltedex.literaturemodule.R

class ShowChannelFragment : BaseSafeDialogFragment(), View.OnClickListener {

  private var channelView: TextView? = null
  private var versionView: TextView? = null
  private var buildTimeView: TextView? = null
  private var branchView: TextView? = null
  private var buildTypesView: TextView? = null
  private var tokenView: TextView? = null

  companion object {

  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // Zero decor padding and a transparent ColorDrawable (color 0) leave the layout's own
    // background as the dialog's visible bounds.
    dialog?.window?.let { window: Window ->
      window.decorView.setPadding(0, 0, 0, 0)
      window.setBackgroundDrawable(ColorDrawable(0))
      // The attributes are edited and then assigned back, because assigning them is what makes the
      // window apply the new gravity, size and animation.
      window.attributes.apply {
        gravity = Gravity.CENTER
        height = FrameLayout.LayoutParams.WRAP_CONTENT
        width = FrameLayout.LayoutParams.WRAP_CONTENT
        windowAnimations = R.style.FadeDialogAnimation
      }.let {
        window.attributes = it
      }
    }
    // versionView and channelView are asserted non-null, so the layout must contain frag_version
    // and frag_channel. The other rows are skipped when absent.
    versionView!!.text = "版本号：" + AppInfoUtil.getVersionName(requireActivity())
    channelView!!.text = "渠道号：${AppMaster.getInstance().getCode()}"
    buildTimeView?.text = "打包时间：${AppMaster.getInstance().getTime()}"
    branchView?.text = "分支：${AppMaster.getInstance().getName()}"
    buildTypesView?.text = "当前环境：release"
    tokenView?.let {
      val token = Account2.getToken()
      it.text = "token：$token"
    }
  }

  override fun onClick(v: View) {
    // dismissAllowingStateLoss still dismisses after the activity has saved its state, where
    // dismiss would throw.
    dismissAllowingStateLoss()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.frag_show_channel, container, false)
    channelView = view.findViewById(R.id.frag_channel)
    versionView = view.findViewById(R.id.frag_version)
    buildTimeView = view.findViewById(R.id.frag_build_time)
    branchView = view.findViewById(R.id.frag_build_branch)
    buildTypesView = view.findViewById(R.id.frag_build_types)
    tokenView = view.findViewById(R.id.frag_token)
    view.setOnClickListener(this)
    val window = dialog?.window
    // requestFeature must run before the dialog gets its content, which DialogFragment sets after
    // onCreateView returns. The !! requires the fragment to be shown as a dialog.
    window!!.requestFeature(Window.FEATURE_NO_TITLE)
    return view
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
