// Accessors for the views of layout view_welfare_sign_in, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_welfare_sign_in.view

import android.view.View
import com.daltedex.literaturemodule.R
val View.iv_tips: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.iv_tips)
val View.ll_vip_valid_tips: android.view.View get() = findViewById(R.id.ll_vip_valid_tips)
val View.tv_regular_tips: android.view.View get() = findViewById(R.id.tv_regular_tips)
val View.tv_vip_title: android.widget.TextView get() = findViewById(R.id.tv_vip_title)
val View.tv_vip_valid_tips: android.widget.TextView get() = findViewById(R.id.tv_vip_valid_tips)
val View.view_check_in_list: com.daltedex.literaturemodule.welfare.view.CheckInPeriodView get() = findViewById(R.id.view_check_in_list)
val View.vip_banner: android.view.View get() = findViewById(R.id.vip_banner)
