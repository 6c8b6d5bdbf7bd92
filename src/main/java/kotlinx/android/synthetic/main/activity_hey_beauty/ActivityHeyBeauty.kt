// Accessors for the views of layout activity_hey_beauty, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.activity_hey_beauty

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * Every accessor here reads its target fresh through findViewById, so none of them can hold a view
 * from an earlier inflation; after the layout is replaced, each read returns the view in the
 * current hierarchy or fails if the id is gone.
 */
val Activity.dailyAction: android.view.View get() = findViewById(R.id.dailyAction)
val Fragment.dailyAction: android.view.View get() = requireView().findViewById(R.id.dailyAction)
val Dialog.dailyAction: android.view.View get() = findViewById(R.id.dailyAction)
val View.dailyAction: android.view.View get() = findViewById(R.id.dailyAction)
val Activity.dailyTip: android.view.View get() = findViewById(R.id.dailyTip)
val Fragment.dailyTip: android.view.View get() = requireView().findViewById(R.id.dailyTip)
val Dialog.dailyTip: android.view.View get() = findViewById(R.id.dailyTip)
val View.dailyTip: android.view.View get() = findViewById(R.id.dailyTip)
/**
 * Each errorContainer accessor across these packages reads the same R.id.errorContainer, so which
 * package is imported changes nothing at runtime; importing two of them at once is a compile-time
 * ambiguity.
 */
val Activity.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
val Fragment.errorContainer: android.widget.FrameLayout get() = requireView().findViewById(R.id.errorContainer)
val Dialog.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
val View.errorContainer: android.widget.FrameLayout get() = findViewById(R.id.errorContainer)
/**
 * Guideline is a ConstraintLayout helper view that draws nothing; its position is changed through
 * methods such as setGuidelinePercent or setGuidelineBegin, and the views constrained to it then
 * move with it.
 */
val Activity.guideBanner: androidx.constraintlayout.widget.Guideline get() = findViewById(R.id.guideBanner)
val Fragment.guideBanner: androidx.constraintlayout.widget.Guideline get() = requireView().findViewById(R.id.guideBanner)
val Dialog.guideBanner: androidx.constraintlayout.widget.Guideline get() = findViewById(R.id.guideBanner)
val View.guideBanner: androidx.constraintlayout.widget.Guideline get() = findViewById(R.id.guideBanner)
/**
 * installAction and playAction are typed as View here and in the merge game layout, so the
 * accessors of these names return the same type in both packages.
 */
val Activity.installAction: android.view.View get() = findViewById(R.id.installAction)
val Fragment.installAction: android.view.View get() = requireView().findViewById(R.id.installAction)
val Dialog.installAction: android.view.View get() = findViewById(R.id.installAction)
val View.installAction: android.view.View get() = findViewById(R.id.installAction)
val Activity.playAction: android.view.View get() = findViewById(R.id.playAction)
val Fragment.playAction: android.view.View get() = requireView().findViewById(R.id.playAction)
val Dialog.playAction: android.view.View get() = findViewById(R.id.playAction)
val View.playAction: android.view.View get() = findViewById(R.id.playAction)
val Activity.scrollView: androidx.core.widget.NestedScrollView get() = findViewById(R.id.scrollView)
val Fragment.scrollView: androidx.core.widget.NestedScrollView get() = requireView().findViewById(R.id.scrollView)
val Dialog.scrollView: androidx.core.widget.NestedScrollView get() = findViewById(R.id.scrollView)
val View.scrollView: androidx.core.widget.NestedScrollView get() = findViewById(R.id.scrollView)
val Activity.smartTitleBar: com.daltedex.library.view.SmartTitleBar get() = findViewById(R.id.smartTitleBar)
val Fragment.smartTitleBar: com.daltedex.library.view.SmartTitleBar get() = requireView().findViewById(R.id.smartTitleBar)
val Dialog.smartTitleBar: com.daltedex.library.view.SmartTitleBar get() = findViewById(R.id.smartTitleBar)
val View.smartTitleBar: com.daltedex.library.view.SmartTitleBar get() = findViewById(R.id.smartTitleBar)
val Activity.stbBack: android.view.View get() = findViewById(R.id.stbBack)
val Fragment.stbBack: android.view.View get() = requireView().findViewById(R.id.stbBack)
val Dialog.stbBack: android.view.View get() = findViewById(R.id.stbBack)
val View.stbBack: android.view.View get() = findViewById(R.id.stbBack)
/**
 * Typed as RecyclerView, so an adapter and a layout manager can be set on the result directly; the
 * lookup itself attaches neither.
 */
val Activity.taskRecycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.taskRecycler)
val Fragment.taskRecycler: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.taskRecycler)
val Dialog.taskRecycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.taskRecycler)
val View.taskRecycler: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.taskRecycler)
/**
 * tvBannerReward is a TextView here but a different text view class under the same name in the
 * merge game layout; because both read R.id.tvBannerReward, using that layout's accessor on this
 * screen throws ClassCastException if the view here is not of that class.
 */
val Activity.tvBannerReward: android.widget.TextView get() = findViewById(R.id.tvBannerReward)
val Fragment.tvBannerReward: android.widget.TextView get() = requireView().findViewById(R.id.tvBannerReward)
val Dialog.tvBannerReward: android.widget.TextView get() = findViewById(R.id.tvBannerReward)
/**
 * The View form finds the view only if the receiver is the view itself or one of its ancestors.
 */
val View.tvBannerReward: android.widget.TextView get() = findViewById(R.id.tvBannerReward)
