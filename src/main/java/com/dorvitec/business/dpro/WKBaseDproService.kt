package com.dorvitec.business.dpro

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The keep-alive service of the :dpro2 process (see WKBaseDproApplication.createDproConfig): it
 * asks to be restarted when killed and does no other work.
 */
class WKBaseDproService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent): IBinder? = null
}
