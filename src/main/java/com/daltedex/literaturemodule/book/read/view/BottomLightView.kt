/*
 * Shows the reader's bottom brightness panel, with a follow-system toggle, a brightness seek bar
 * and an eye-protection switch, all read from and written back to the ReaderSettings singleton.
 * The constructor inflates the layout, loads the stored flags, applies the current page style, and
 * only then wires the listeners. Each control saves its new state to ReaderSettings, changes the
 * window brightness or the eye-protect overlay through helper singletons, and reports an analytics
 * event. applyStyle recolors every control from a PageStyle and can be called again later.
 */
package com.daltedex.literaturemodule.book.read.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.book.read.view.swith.SwitchView
import com.daltedex.literaturemodule.utils.BrightnessUtils
import com.daltedex.literaturemodule.utils.DrawableUtils
import com.daltedex.literaturemodule.utils.ViewBackgroundHelper
import kotlin.properties.Delegates

/*
* 阅读器底部 亮度设置视图。
* */
class BottomLightView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Mirrors ReaderSettings.isBrightnessAuto; notNull throws if it is read before the init block
     * assigns it, so updateAutoIcon must not run earlier.
     */
    private var isBrightnessAuto by Delegates.notNull<Boolean>()
    /**
     * Stored brightness, used only to place the seek bar at startup.
     */
    private var mBrightness by Delegates.notNull<Int>()
    /**
     * Seek bar value when a drag begins, kept so the release event can report how far the thumb
     * moved.
     */
    private var brightnessProgress = 0
    init {
        View.inflate(context, R.layout.layout_read_bottom_light_exp, this)
        // Must come before applyStyle, which reads isBrightnessAuto through updateAutoIcon.
        isBrightnessAuto = ReaderSettings.getInstance().isBrightnessAuto
        mBrightness = ReaderSettings.getInstance().brightness
        applyStyle(ReaderSettings.getInstance().pageStyle)
        val brightnessBar = findViewById<SeekBar>(R.id.read_setting_sb_brightness)
        brightnessBar.progress = mBrightness
        val eyeProtectSwitch = findViewById<SwitchView>(R.id.switch_eye_open)
        // The switch is set to the negation of the stored eye-protect flag.
        eyeProtectSwitch.setChecked(!ReaderSettings.getInstance().isEyeProtect)
        setupListeners(context)
    }

    /**
     * Picks the checked or unchecked drawable from the auto flag and tints it with the style's
     * colorexp, so it reruns after every flag or style change.
     */
    private fun updateAutoIcon() {
        if (isBrightnessAuto) {
            DrawableUtils.tintImage(context, findViewById<ImageView>(R.id.img_brightness_auto), R.drawable.read_black_checked, ReaderSettings.getInstance().pageStyle.pageColor.colorexp)
        } else {
            DrawableUtils.tintImage(context, findViewById<ImageView>(R.id.img_brightness_auto), R.drawable.read_black_uncheck, ReaderSettings.getInstance().pageStyle.pageColor.colorexp)
        }

    }

    fun setClickListener(listener: ReadBottomExpView.ReadBottomListener?) {}
    private fun setupListeners(context: Context) {
        findViewById<LinearLayout>(R.id.ll_follow_system_light).setOnClickListener {
            // Both branches cast context to Activity, so this view needs an Activity context.
            this.isBrightnessAuto = !isBrightnessAuto
            if (isBrightnessAuto) {
                // With auto on, the window takes the current system brightness; with auto off, it
                // takes the seek bar's value.
                BrightnessUtils.setBrightness(context as Activity, BrightnessUtils.getSystemBrightness(context))
                EventReporter.reportValue("path_read_setting", "key_read", "click_brightness_auto_1")
            } else {
                BrightnessUtils.setBrightness(context as Activity, findViewById<SeekBar>(R.id.read_setting_sb_brightness).progress)
                EventReporter.reportValue("path_read_setting", "key_read", "click_brightness_auto_0")
            }
            // Saved after the brightness is applied, then the icon is refreshed to match.
            ReaderSettings.getInstance().isBrightnessAuto = isBrightnessAuto
            updateAutoIcon()
        }

        findViewById<SwitchView>(R.id.switch_eye_open).setOnClickCheckedListener(EyeSwitchListener(context))
        findViewById<SeekBar>(R.id.read_setting_sb_brightness).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Brightness is applied only when the thumb is released, not while dragging.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                brightnessProgress = seekBar.progress
            }

            // Releasing the thumb always turns auto mode off, then applies and saves the value and
            // reports the change as a delta in the event name. For example, a drag from 40 to 65
            // reports click_brightness_progress25, and a drag from 65 to 50 reports
            // click_brightness_progress-15.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val progress = findViewById<SeekBar>(R.id.read_setting_sb_brightness).progress
                // 取消自动调节亮度
                isBrightnessAuto = false
                updateAutoIcon()
                BrightnessUtils.setBrightness(context as Activity, progress)
                ReaderSettings.getInstance().brightness = progress
                ReaderSettings.getInstance().isBrightnessAuto = isBrightnessAuto
                EventReporter.reportValue("path_read_setting", "key_read", "click_brightness_progress" + (progress - brightnessProgress))
            }
        })
    }


    /**
     * Flips the stored eye-protect flag first, then reads it back to choose whether to tint or
     * clear the rl_eye view in the host Activity, so successive clicks alternate between the two
     * branches.
     */
    private class EyeSwitchListener(private val context: Context) : SwitchView.SwitchCheckedListener {
        override fun onCheckedChanged() {
            ReaderSettings.getInstance().isEyeProtect = !ReaderSettings.getInstance().isEyeProtect
            if (ReaderSettings.getInstance().isEyeProtect) {
                ViewBackgroundHelper.getInstance().setTintBackground((context as Activity).findViewById<View>(R.id.rl_eye))
                EventReporter.reportValue("path_read_setting", "key_read", "click_eye_keep_1")
                // Theme usage is reported as "4" in night mode and "3" otherwise.
                if(ReaderSettings.getInstance().isNightMode){
                    EventReporter.reportValue("path_theme_use", "key_type", "4")
                }else{
                    EventReporter.reportValue("path_theme_use", "key_type", "3")
                }
            } else {
                ViewBackgroundHelper.getInstance().clearBackground((context as Activity).findViewById<View>(R.id.rl_eye))
                EventReporter.reportValue("path_read_setting", "key_read", "click_eye_keep_0")

            }

            // Appends the new flag value, giving click_eye_click_true or click_eye_click_false.
            EventReporter.reportValue("path_read_setting", "key_read", "click_eye_click_" + ReaderSettings.getInstance().isEyeProtect)
        }
    }

    /**
     * Recolors the background, divider, icons, labels, seek bar and switch from the style's color
     * set. It also refreshes the auto icon, so isBrightnessAuto must already be assigned.
     */
    fun applyStyle(style: PageStyle) {

        background = ResUtils.getDrawable(style.pageColor.color4)
        findViewById<View>(R.id.line1).setBackgroundColor(ContextCompat.getColor(context, style.pageColor.colorexp20))
        updateAutoIcon()
        DrawableUtils.tintImage(context, findViewById<ImageView>(R.id.read_setting_iv_brightness_minus), R.drawable.ic_brightness_minus, style.pageColor.colorexp)
        DrawableUtils.tintImage(context, findViewById<ImageView>(R.id.read_setting_iv_brightness_plus), R.drawable.ic_brightness, style.pageColor.colorexp)
        findViewById<ManropeRegularTextView>(R.id.tv_follow_system).setTextColor(ResUtils.getColor(style.pageColor.colorexp))
        findViewById<ManropeRegularTextView>(R.id.tv_mode).setTextColor(ResUtils.getColor(style.pageColor.colorexp))
        val drawable = findViewById<SeekBar>(R.id.read_setting_sb_brightness).progressDrawable
        // The old progress drawable's bounds are kept so the replacement created below is given
        // the same area without waiting for a new layout.
        val bounds = drawable.bounds
        findViewById<SeekBar>(R.id.read_setting_sb_brightness).thumb = DrawableUtils.createThumbDrawable(ResUtils.getColor(style.pageColor.colorexp), 10)
        findViewById<SeekBar>(R.id.read_setting_sb_brightness).progressDrawable = DrawableUtils.createProgressDrawable(ResUtils.getColor(style.pageColor.colorexp), 30)
        findViewById<SeekBar>(R.id.read_setting_sb_brightness).progressDrawable.bounds = bounds

        findViewById<SwitchView>(R.id.switch_eye_open).setBgColor(ResUtils.getColor(style.pageColor.colorexp10))
        findViewById<SwitchView>(R.id.switch_eye_open).setTextLeftColor(ResUtils.getColor(style.pageColor.colorexp))
        findViewById<SwitchView>(R.id.switch_eye_open).setTextRightColor(ResUtils.getColor(style.pageColor.colorexp))
        findViewById<SwitchView>(R.id.switch_eye_open).setLeftRightColor(ResUtils.getColor(style.pageColor.colorexp))
        findViewById<SwitchView>(R.id.switch_eye_open).setTextLeftClickColor(ResUtils.getColor(R.color.white))
        findViewById<SwitchView>(R.id.switch_eye_open).setTextRightClickColor(ResUtils.getColor(R.color.white))
        // Schedules a redraw so the switch shows the colors set above.
        findViewById<SwitchView>(R.id.switch_eye_open).postInvalidate()
    }

}
