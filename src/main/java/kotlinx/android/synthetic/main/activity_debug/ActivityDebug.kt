// Accessors for the views of layout activity_debug, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.activity_debug

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * findViewById returns null when btn_active is not in the searched hierarchy, and Kotlin treats
 * that result as the non-null View this property declares, so a missing id fails with
 * NullPointerException instead of giving a null that can be checked.
 */
val Activity.btn_active: android.view.View get() = findViewById(R.id.btn_active)
/**
 * Reading this from a fragment callback that can run after onDestroyView, such as a delayed click
 * or a late result, throws from requireView() rather than returning null.
 */
val Fragment.btn_active: android.view.View get() = requireView().findViewById(R.id.btn_active)
/**
 * Dialog.findViewById looks in the dialog's window, so the dialog's content must already be set
 * through setContentView before this is read.
 */
val Dialog.btn_active: android.view.View get() = findViewById(R.id.btn_active)
val View.btn_active: android.view.View get() = findViewById(R.id.btn_active)
/**
 * btn_audio_time_1 and btn_audio_time_5 are typed as plain View, so only View members such as
 * setOnClickListener can be reached without a cast.
 */
val Activity.btn_audio_time_1: android.view.View get() = findViewById(R.id.btn_audio_time_1)
val Fragment.btn_audio_time_1: android.view.View get() = requireView().findViewById(R.id.btn_audio_time_1)
val Dialog.btn_audio_time_1: android.view.View get() = findViewById(R.id.btn_audio_time_1)
val View.btn_audio_time_1: android.view.View get() = findViewById(R.id.btn_audio_time_1)
val Activity.btn_audio_time_5: android.view.View get() = findViewById(R.id.btn_audio_time_5)
val Fragment.btn_audio_time_5: android.view.View get() = requireView().findViewById(R.id.btn_audio_time_5)
val Dialog.btn_audio_time_5: android.view.View get() = findViewById(R.id.btn_audio_time_5)
val View.btn_audio_time_5: android.view.View get() = findViewById(R.id.btn_audio_time_5)
val Activity.btn_clear_once_offer_record: android.view.View get() = findViewById(R.id.btn_clear_once_offer_record)
val Fragment.btn_clear_once_offer_record: android.view.View get() = requireView().findViewById(R.id.btn_clear_once_offer_record)
val Dialog.btn_clear_once_offer_record: android.view.View get() = findViewById(R.id.btn_clear_once_offer_record)
val View.btn_clear_once_offer_record: android.view.View get() = findViewById(R.id.btn_clear_once_offer_record)
val Activity.btn_log: android.view.View get() = findViewById(R.id.btn_log)
val Fragment.btn_log: android.view.View get() = requireView().findViewById(R.id.btn_log)
val Dialog.btn_log: android.view.View get() = findViewById(R.id.btn_log)
val View.btn_log: android.view.View get() = findViewById(R.id.btn_log)
val Activity.btn_read_time_1: android.view.View get() = findViewById(R.id.btn_read_time_1)
val Fragment.btn_read_time_1: android.view.View get() = requireView().findViewById(R.id.btn_read_time_1)
val Dialog.btn_read_time_1: android.view.View get() = findViewById(R.id.btn_read_time_1)
val View.btn_read_time_1: android.view.View get() = findViewById(R.id.btn_read_time_1)
val Activity.btn_read_time_5: android.view.View get() = findViewById(R.id.btn_read_time_5)
val Fragment.btn_read_time_5: android.view.View get() = requireView().findViewById(R.id.btn_read_time_5)
val Dialog.btn_read_time_5: android.view.View get() = findViewById(R.id.btn_read_time_5)
val View.btn_read_time_5: android.view.View get() = findViewById(R.id.btn_read_time_5)
/**
 * Inside a lambda or scope whose implicit receiver is a View, the View form binds first and
 * searches only that view's subtree, even when the code sits in an Activity.
 */
val Activity.btn_restart: android.view.View get() = findViewById(R.id.btn_restart)
val Fragment.btn_restart: android.view.View get() = requireView().findViewById(R.id.btn_restart)
val Dialog.btn_restart: android.view.View get() = findViewById(R.id.btn_restart)
val View.btn_restart: android.view.View get() = findViewById(R.id.btn_restart)
val Activity.rl_set_host: android.view.View get() = findViewById(R.id.rl_set_host)
val Fragment.rl_set_host: android.view.View get() = requireView().findViewById(R.id.rl_set_host)
val Dialog.rl_set_host: android.view.View get() = findViewById(R.id.rl_set_host)
val View.rl_set_host: android.view.View get() = findViewById(R.id.rl_set_host)
/**
 * title_bar is also declared in another layout package; importing two of these packages into one
 * file makes the bare name ambiguous at compile time, so import only the package of the layout
 * that is actually inflated.
 */
val Activity.title_bar: com.daltedex.library.view.TitleBar get() = findViewById(R.id.title_bar)
val Fragment.title_bar: com.daltedex.library.view.TitleBar get() = requireView().findViewById(R.id.title_bar)
val Dialog.title_bar: com.daltedex.library.view.TitleBar get() = findViewById(R.id.title_bar)
val View.title_bar: com.daltedex.library.view.TitleBar get() = findViewById(R.id.title_bar)
/**
 * Typed as TextView, so text can be set through this accessor without a cast, unlike the
 * View-typed buttons above.
 */
val Activity.tv_host_url: android.widget.TextView get() = findViewById(R.id.tv_host_url)
val Fragment.tv_host_url: android.widget.TextView get() = requireView().findViewById(R.id.tv_host_url)
val Dialog.tv_host_url: android.widget.TextView get() = findViewById(R.id.tv_host_url)
val View.tv_host_url: android.widget.TextView get() = findViewById(R.id.tv_host_url)
