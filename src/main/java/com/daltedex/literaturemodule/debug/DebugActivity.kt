/*
 * Shows a debug screen whose controls change app-wide state held in shared singletons. They can
 * enable logging, add simulated active days, add reading or listening minutes, clear today's
 * purchase flag and the coin offer timestamp, switch the server host, and kill the app's
 * processes. onCreate inflates the layout first, and setupViews then wires every view. The host
 * row opens HostDialogFragment only when this activity is its task's root; otherwise it shows
 * HostAlertDialog.
 */
package com.daltedex.literaturemodule.debug

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.core.AppHostUrlManager
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.Logger as LibraryLogger
import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.utils.AudioTimeTracker
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.coin.BookCoinOnceOfferDialog
import com.daltedex.literaturemodule.global.logger.Logger
import com.dorvitec.business.wwkk
import kotlinx.android.synthetic.main.activity_debug.*
import kotlin.system.exitProcess

class DebugActivity : AppCompatActivity() {
    companion object {
        /**
         * Lives in the companion, so it is shared by the whole process; only the log button sets
         * it, and nothing here clears it.
         */
        var debugMode = false
    }
    private val tag: String = DebugActivity::class.java.simpleName
    private fun clearData() {
        // Sets today's purchase flag to false and stores a zero show timestamp for the coin offer
        // dialog before confirming with a toast.
        AppStateCache.setUserHasPurchaseToday(false)
        BookCoinOnceOfferDialog.saveShowTimestamp(0L)
        ToastUtils.show("清除成功")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        StatusBarUtil.setStatusBarColor(this, Color.WHITE, 0)
        // Must follow setContentView, because the synthetic view references used in setupViews
        // resolve against the inflated layout.
        setupViews()
    }

    private fun setupViews() {
        setupTitleBar()

        logToken()

        setupDebugButtons()

        setupHostUrl()
    }

    private fun setupHostUrl() {
        val hostUrl = AppHostUrlManager.getHostUrl()
        tv_host_url.text = hostUrl
        rl_set_host.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // isTaskRoot is true only when this activity started its task. When it is false,
                // the alert tells the user to clear data and launch this screen through adb before
                // switching hosts.
                if (!isTaskRoot) {
                    HostAlertDialog.showAlert(supportFragmentManager, "使用adb启动！切换域名必须清除数据后，通过adb命令启动后门设置界面进入!")
                } else {
                    HostDialogFragment(object : HostUrlCallback {
                        // Runs after the dialog has stored the new environment, so the row shows
                        // the host now in use.
                        override fun onHostUrlChanged(url: String) {
                            tv_host_url.text = url
                        }
                    }).show(supportFragmentManager, HostDialogFragment::class.java.simpleName)
                }
            }
        })
        rl_set_host.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                //获取剪贴板管理器：
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 创建普通字符型ClipData
                val mClipData = ClipData.newPlainText("Label", tv_host_url.text)
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData)
                ToastUtils.show("copy success: ${tv_host_url.text}")
                // Returning true consumes the long press, so no click follows it.
                return true
            }

        })
        btn_restart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                //获取运行的进城数目
                var run = am.getRunningAppProcesses();
                //将本应用关闭
                for (p in run) {
                    if (p.pid != android.os.Process.myPid()) {
                        android.os.Process.killProcess(p.pid)
                    }
                }
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(0)
            }

        })
    }

    private fun setupDebugButtons() {
        btn_log.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Enables the companion flag, the library logger and the SDK registry's logging
                // together; none of them is disabled here.
                debugMode = true
                LibraryLogger.setEnabled(true)
                wwkk.AppSdkRegistry.setLogEnabled(true)
                ToastUtils.show("Enable Log Mode Success!")
            }

        })

        btn_active.setOnClickListener {
            // Increments the stored debug day offset, records today as active and refreshes the
            // day cache before the toast reads back the offset, active days and days since first
            // activity.
            ActiveDayTracker.setDebugActiveDaysAdd(ActiveDayTracker.getDebugActiveDaysAdd() + 1)
            ActiveDayTracker.recordActiveToday()
            AppStateCache.refreshDayIfNew()
            ToastUtils.show("Debug+" + ActiveDayTracker.getDebugActiveDaysAdd() +
                    "，活跃天：" + ActiveDayTracker.getActiveDays() +
                    "，激活年龄：" + ActiveDayTracker.getDaysSinceFirstActive())
        }

        btn_read_time_1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                addReadMinutes(1)
            }
        })
        btn_read_time_5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                addReadMinutes(5)
            }
        })
        btn_audio_time_1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                addAudioMinutes(1)
            }
        })
        btn_audio_time_5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                addAudioMinutes(5)
            }
        })
        btn_clear_once_offer_record.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clearData()
            }

        })

    }

    private fun addAudioMinutes(minutes: Int) {
        // Adds minutes × 60 seconds to the tracker's debug offset, so 5 adds 300. The total read
        // next already includes it, and the toast shows it divided by 60.
        AudioTimeTracker.debugAddTime = AudioTimeTracker.debugAddTime + (minutes * 60)
        val todayAudioTime = AudioTimeTracker.getTodayAudioTime()
        ToastUtils.show("Debug+" + minutes + "分钟，今日听书时长：" + (todayAudioTime / 60) + "分钟")
        // Today's listening seconds, including the offset, go to dispatchAgeChanged as an Int.
        UserInfoManager.dispatchAgeChanged(todayAudioTime.toInt())
    }

    private fun addReadMinutes(minutes: Int) {
        // Same steps as addAudioMinutes, but through ReadTimeTracker's getter and setter; the
        // total goes to dispatchGenderChanged.
        ReadTimeTracker.setDebugAddTime(ReadTimeTracker.getDebugAddTime() + (minutes * 60))
        val todayReadTime = ReadTimeTracker.getTodayReadTime()
        ToastUtils.show("Debug+" + minutes + "分钟，今日阅读时长：" + (todayReadTime / 60) + "分钟")
        UserInfoManager.dispatchGenderChanged(todayReadTime.toInt())
    }

    private fun setupTitleBar() {
        title_bar.setTitle("Debug")
        title_bar.setLeftOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The title bar's left button closes this screen.
                finish()
            }

        })
    }

    private fun logToken() {
        // Only writes the current account token to the debug log under this class's tag; no view
        // changes.
        val token = Account2.getToken()
        Logger.logDebug(tag, "token = $token")
    }

}
