/*
 * Passes a ready-made Intent through unchanged to the activity result API, then returns the result
 * code paired with the returned data.
 */
package com.facebook.login

import android.content.Context
import android.content.Intent
import android.util.Pair
import androidx.activity.result.contract.ActivityResultContract

class StartActivityContract internal constructor() : ActivityResultContract<Intent, Pair<Int, Intent>>() {
    override fun parseResult(resultCode: Int, data: Intent?): Pair<Int, Intent> = Pair.create(resultCode, data)

    override fun createIntent(context: Context, intent: Intent): Intent = intent
}
