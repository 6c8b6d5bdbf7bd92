/*
 * Lets the user pick the debug or release host environment from a radio group in a full-screen
 * dialog. When it opens, it checks the button that matches the stored environment type, and only
 * after that attaches the change listener. A later change stores the new type in
 * AppHostUrlManager, toasts the resulting host, passes it to the callback and dismisses. The
 * callback lives only in the constructor field, so a dialog rebuilt by the fragment manager has
 * none, and the ?. call then skips it.
 */
package com.daltedex.literaturemodule.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.PDialogFragment
import com.daltedex.library.core.AppHostUrlEnvironment
import com.daltedex.library.core.AppHostUrlManager
import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.R

class HostDialogFragment(private var callback: HostUrlCallback?=null) : PDialogFragment(){

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Taps outside the dialog do not close it; only the close icon or a selection does.
        dialog!!.setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater!!.inflate(R.layout.fragment_dialog_debug_set_host, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title always reads release, whatever environment is currently selected.
        requireView().findViewById<TextView>(R.id.tv_title).text="选择主域名, Build Type:release"
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener({ dismissAllowingStateLoss() })
        // This preselection runs before the listener below is attached, so it neither switches the
        // environment nor dismisses the dialog.
        when(AppHostUrlManager.getEnvType()){
            AppHostUrlEnvironment.EnvType.DEBUG -> {requireView().findViewById<RadioGroup>(R.id.rg_group).check(R.id.rb_debug)}
            AppHostUrlEnvironment.EnvType.RELEASE -> {requireView().findViewById<RadioGroup>(R.id.rg_group).check(R.id.rb_release)}
        }
        requireView().findViewById<RadioGroup>(R.id.rg_group).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // An id matching neither button leaves the environment as it was, but the toast,
                // callback and dismiss still run.
                when(checkedId){
                    R.id.rb_debug -> {
                        AppHostUrlManager.setEnvType(AppHostUrlEnvironment.EnvType.DEBUG)
                    }
                    R.id.rb_release -> {
                        AppHostUrlManager.setEnvType(AppHostUrlEnvironment.EnvType.RELEASE)
                    }
                }
                ToastUtils.show("环境设置成功 ${AppHostUrlManager.getHostUrl()}")
                // Reads the host again after setEnvType, so the callback receives the URL of the
                // newly chosen environment.
                callback?.onHostUrlChanged(AppHostUrlManager.getHostUrl())
                dismissAllowingStateLoss()
            }

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
