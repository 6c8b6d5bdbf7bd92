// Accessors for the views of layout activity_vip_purchase, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.activity_vip_purchase

import android.view.View
import com.daltedex.literaturemodule.R

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.Fragment
/**
 * error_container is typed as plain View here, while other layouts use a FrameLayout named
 * errorContainer; adding children to it needs a cast to ViewGroup.
 */
val Activity.error_container: android.view.View get() = findViewById(R.id.error_container)
val Fragment.error_container: android.view.View get() = requireView().findViewById(R.id.error_container)
val Dialog.error_container: android.view.View get() = findViewById(R.id.error_container)
val View.error_container: android.view.View get() = findViewById(R.id.error_container)
/**
 * Each rv_sku read searches the hierarchy anew, so an adapter set on the result of one read is on
 * the same object a later read finds, as long as the layout is not inflated again.
 */
val Activity.rv_sku: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_sku)
val Fragment.rv_sku: androidx.recyclerview.widget.RecyclerView get() = requireView().findViewById(R.id.rv_sku)
val Dialog.rv_sku: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_sku)
val View.rv_sku: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_sku)
/**
 * scroll_view and smart_title_bar use underscored ids, so they are separate from the scrollView
 * and smartTitleBar accessors of other layouts and cannot be swapped with them.
 */
val Activity.scroll_view: androidx.core.widget.NestedScrollView get() = findViewById(R.id.scroll_view)
val Fragment.scroll_view: androidx.core.widget.NestedScrollView get() = requireView().findViewById(R.id.scroll_view)
val Dialog.scroll_view: androidx.core.widget.NestedScrollView get() = findViewById(R.id.scroll_view)
val View.scroll_view: androidx.core.widget.NestedScrollView get() = findViewById(R.id.scroll_view)
val Activity.smart_title_bar: com.daltedex.library.view.SmartTitleBar get() = findViewById(R.id.smart_title_bar)
val Fragment.smart_title_bar: com.daltedex.library.view.SmartTitleBar get() = requireView().findViewById(R.id.smart_title_bar)
val Dialog.smart_title_bar: com.daltedex.library.view.SmartTitleBar get() = findViewById(R.id.smart_title_bar)
val View.smart_title_bar: com.daltedex.library.view.SmartTitleBar get() = findViewById(R.id.smart_title_bar)
/**
 * stbBack and stbEndText are plain Views; stbBack reads the same R.id.stbBack as the accessors of
 * that name in the other packages.
 */
val Activity.stbBack: android.view.View get() = findViewById(R.id.stbBack)
val Fragment.stbBack: android.view.View get() = requireView().findViewById(R.id.stbBack)
val Dialog.stbBack: android.view.View get() = findViewById(R.id.stbBack)
val View.stbBack: android.view.View get() = findViewById(R.id.stbBack)
val Activity.stbEndText: android.view.View get() = findViewById(R.id.stbEndText)
val Fragment.stbEndText: android.view.View get() = requireView().findViewById(R.id.stbEndText)
val Dialog.stbEndText: android.view.View get() = findViewById(R.id.stbEndText)
val View.stbEndText: android.view.View get() = findViewById(R.id.stbEndText)
/**
 * This type fixes the declared text view class; a view of another class under tv_feedback_email
 * throws ClassCastException when read.
 */
val Activity.tv_feedback_email: com.daltedex.library.view.textview.ManropeSemiBoldTextView get() = findViewById(R.id.tv_feedback_email)
val Fragment.tv_feedback_email: com.daltedex.library.view.textview.ManropeSemiBoldTextView get() = requireView().findViewById(R.id.tv_feedback_email)
val Dialog.tv_feedback_email: com.daltedex.library.view.textview.ManropeSemiBoldTextView get() = findViewById(R.id.tv_feedback_email)
/**
 * The View form also matches the receiver itself when its id is tv_feedback_email, not only its
 * descendants.
 */
val View.tv_feedback_email: com.daltedex.library.view.textview.ManropeSemiBoldTextView get() = findViewById(R.id.tv_feedback_email)
/**
 * tv_privacy_policy, tv_subs_rules and tv_user_agreement are TextViews, so text, spans and
 * movement methods can be set on them without a cast.
 */
val Activity.tv_privacy_policy: android.widget.TextView get() = findViewById(R.id.tv_privacy_policy)
val Fragment.tv_privacy_policy: android.widget.TextView get() = requireView().findViewById(R.id.tv_privacy_policy)
val Dialog.tv_privacy_policy: android.widget.TextView get() = findViewById(R.id.tv_privacy_policy)
val View.tv_privacy_policy: android.widget.TextView get() = findViewById(R.id.tv_privacy_policy)
val Activity.tv_subs_rules: android.widget.TextView get() = findViewById(R.id.tv_subs_rules)
val Fragment.tv_subs_rules: android.widget.TextView get() = requireView().findViewById(R.id.tv_subs_rules)
val Dialog.tv_subs_rules: android.widget.TextView get() = findViewById(R.id.tv_subs_rules)
val View.tv_subs_rules: android.widget.TextView get() = findViewById(R.id.tv_subs_rules)
val Activity.tv_title: android.widget.TextView get() = findViewById(R.id.tv_title)
/**
 * R.id.tv_title is one id for the whole module, so if another layout has a view with this id, the
 * View form called on that layout's root finds that view instead.
 */
val Fragment.tv_title: android.widget.TextView get() = requireView().findViewById(R.id.tv_title)
val Dialog.tv_title: android.widget.TextView get() = findViewById(R.id.tv_title)
val View.tv_title: android.widget.TextView get() = findViewById(R.id.tv_title)
/**
 * Reading from a Dialog whose content is not this layout finds nothing, and that fails at the
 * non-null type.
 */
val Activity.tv_user_agreement: android.widget.TextView get() = findViewById(R.id.tv_user_agreement)
val Fragment.tv_user_agreement: android.widget.TextView get() = requireView().findViewById(R.id.tv_user_agreement)
val Dialog.tv_user_agreement: android.widget.TextView get() = findViewById(R.id.tv_user_agreement)
val View.tv_user_agreement: android.widget.TextView get() = findViewById(R.id.tv_user_agreement)
