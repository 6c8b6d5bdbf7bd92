// Accessors for the views of layout view_reading_challenge_match, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.view_reading_challenge_match.view

import android.view.View
import com.daltedex.literaturemodule.R
/**
 * Each accessor calls findViewById on every read, searching this view and its descendants again,
 * so a caller using one view often can keep the result.
 */
val View.cMatchBlur: androidx.appcompat.widget.AppCompatImageView get() = findViewById(R.id.cMatchBlur)
/**
 * There are thirteen avatar accessors, mAvatar0 to mAvatar12. They are listed in text order, so 10
 * to 12 sit between 1 and 2. Each resolves to the ReadingChallengeAvatarView with the same id.
 */
val View.mAvatar0: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar0)
val View.mAvatar1: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar1)
val View.mAvatar10: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar10)
val View.mAvatar11: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar11)
val View.mAvatar12: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar12)
val View.mAvatar2: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar2)
val View.mAvatar3: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar3)
val View.mAvatar4: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar4)
val View.mAvatar5: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar5)
val View.mAvatar6: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar6)
val View.mAvatar7: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar7)
val View.mAvatar8: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar8)
val View.mAvatar9: com.daltedex.literaturemodule.welfare.view.ReadingChallengeAvatarView get() = findViewById(R.id.mAvatar9)
/**
 * The three ripple accessors are typed as plain View, so anything beyond View members needs a
 * cast.
 */
val View.mRipple1: android.view.View get() = findViewById(R.id.mRipple1)
val View.mRipple2: android.view.View get() = findViewById(R.id.mRipple2)
val View.mRipple3: android.view.View get() = findViewById(R.id.mRipple3)
