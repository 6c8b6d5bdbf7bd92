package com.dorvitec.business.func.record.activate

import android.content.Context

/** Another way to tell the activation token and state, set in place of the stored token. */
interface ActivateStrategy {
    fun getToken(context: Context): String?
    fun isActivated(context: Context): Boolean
}
