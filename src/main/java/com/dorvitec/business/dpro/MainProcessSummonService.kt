package com.dorvitec.business.dpro

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Runs in the main process. The :dpro1 polling service stays bound to it, so the main process is
 * started again when it dies (WKBasePollingService rebinds on disconnect).
 */
class MainProcessSummonService : Service() {
    private val binder = Binder()

    override fun onBind(intent: Intent): IBinder = binder
}
