/*
 * Listens at runtime for screen-on, screen-off and user-present broadcasts and forwards each one,
 * tagged with a source label, to LocalPushDispatcher. Registration needs a context, and any
 * registration error is printed rather than thrown.
 */
package com.daltedex.literature.officialpush.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class LocalPushReceiver : BroadcastReceiver() {

    companion object Registrar {
        fun register(context: Context) {
            val receiver = LocalPushReceiver()
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            try {
                context.registerReceiver(receiver, filter)
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The empty branches only let these three actions through. Any other or null action
        // returns before anything is dispatched.
        when (intent?.action) {
            Intent.ACTION_SCREEN_ON-> {

            }
            Intent.ACTION_SCREEN_OFF-> {

            }
            Intent.ACTION_USER_PRESENT-> {

            }
            else-> {
                return
            }
        }
        intent?.let {
            context?.let { c ->
                LocalPushDispatcher.recordScreenEvent(c, actionToSource(it))
            }
        }
    }

    private fun actionToSource(intent: Intent?): String {
        intent?.apply {
            // Screen on gives screen_on and user present gives lock. Screen off, or any other
            // action, gives an empty string.
            return when {
                action == Intent.ACTION_SCREEN_ON -> "screen_on"
                action == Intent.ACTION_USER_PRESENT -> "lock"
                else -> ""
            }
        }
        return ""
    }
}
