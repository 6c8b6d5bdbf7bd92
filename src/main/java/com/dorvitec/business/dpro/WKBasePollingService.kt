/*
 * Drives polling from its own service. On creation it binds ProcessMainService, starts a
 * background looper thread and posts a task that calls poll() on the bound binder every 3000 ms.
 * It also binds MainProcessSummonService and binds again whenever that connection drops. The
 * process connection stores the remote interface, and the repeating task skips the call until that
 * interface is set.
 */
package com.dorvitec.business.dpro

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import com.compat.service.CompatService
import com.dorvitec.business.IPollingService

internal class WKBasePollingService : CompatService() {
    companion object PollingConfig {
        private val threadName = "wwkk-polling"
        private val pollIntervalMs = 3000L

        fun getPollIntervalMs(): Long = pollIntervalMs

        fun rebindMainProcessSummon(service: WKBasePollingService) { service.bindMainProcessSummon() }
        fun getRemote(service: WKBasePollingService): IPollingService? = service.remote

        fun setRemote(service: WKBasePollingService, remote: IPollingService?) { service.remote = remote }
        fun getHandler(service: WKBasePollingService): Handler? = service.handler
    }

    private var remote: IPollingService? = null
    private var handler: Handler? = null

    //1. polling
    private val pollRunnable = object : Runnable {
        override fun run() {
            val handler = getHandler(this@WKBasePollingService)
            if(handler != null) {
                val remoteService = getRemote(this@WKBasePollingService)
                if (remoteService != null) {
                    try {
                        remoteService.poll()
                    } catch (ignored: Exception) {
                        ignored.printStackTrace()
                    }
                }

                // Reposts itself whether or not a remote was present or the call threw, so the gap
                // between polls is 3000 ms plus the time poll() took.
                handler.postDelayed(this, getPollIntervalMs())
            }
        }
    }

    //2. connection to the polling binder of ProcessMainService
    private val processConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            setRemote(this@WKBasePollingService, IPollingService.Stub.asInterface(iBinder))
        }

        override fun onServiceDisconnected(componentName: ComponentName) {

        }
    }

    //3. rebinds MainProcessSummonService when it disconnects
    private val summonConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) { rebindMainProcessSummon(this@WKBasePollingService) }
        override fun onServiceConnected(name: ComponentName, service: IBinder){ }
    }

    override fun onCreate() {
        super.onCreate()
        // Binding starts before the first tick, which comes 3000 ms later; if the connection is
        // not made by then, that tick only reschedules.
        bindService(Intent(this, ProcessMainService::class.java), processConnection, BIND_AUTO_CREATE)
        startPollingThread()
        bindMainProcessSummon()
    }

    private fun startPollingThread() {
        val thread = HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()
        // The handler must be set before posting, because the task stops repeating once it sees a
        // null handler.
        this.handler = Handler(thread.looper)
        getHandler(this)?.postDelayed(pollRunnable, getPollIntervalMs())
    }

    private fun bindMainProcessSummon() {
        bindService(Intent(this, MainProcessSummonService::class.java), summonConnection, BIND_AUTO_CREATE)
    }
}
