/*
 * Collects SSPInfo records in memory and uploads them in batches to the CMD.GG_STAT_V2 endpoint in
 * the background. addSspInfo appends under the object lock. flush hands a copy of the list to a
 * SendBufferTask on the AsyncTask thread pool, then empties the buffer. A flush happens when 15
 * records are held, 8 seconds after a record is added while no timer is pending, on
 * onSspImpression, and when the app as a whole receives ON_STOP. Each send reports its progress as
 * analytics events through ArmadaManager.eventListener.
 */
package com.gardavio.android.armada.utility

import android.os.AsyncTask
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.gardavio.android.armada.http.ApiHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Collections
import java.util.LinkedList

object SSPInfoBuffer {
  enum class Trigger {
    MAX_BUFFER_SIZE, //Max buffer size is reached
    CHECK_INTERVAL,  //Buffer sender interval checker
    SSP_IMPRESSION,  //When SSP ad is show
    ENTER_BACKGROUND //App enter background
  }

  private class SendBufferTask(private val trigger: Trigger) :
    AsyncTask<LinkedList<SSPInfo>?, Void?, Void?>() {

    override fun doInBackground(vararg params: LinkedList<SSPInfo>?): Void? {
      val context = ArmadaManager.hostContext
      // If the manager is not initialized or has no host context, the batch is dropped, because
      // flush has already cleared the buffer.
      if (!ArmadaManager.initialized || context == null) return null

      val buffer = params[0]!!
      var gaId: String? = null
      try {
        // If fetching the advertising ID fails, the batch is still sent, and gaid is left unset on
        // each record.
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        gaId = adInfo.id
      } catch (e: Exception) {
        e.printStackTrace()
      }

      for (it in buffer) {
        it.useV2Url = true
        if (!gaId.isNullOrBlank()) {
          it.gaid = gaId
        }
      }

      // Records with sspStatisticType 2 are counted as fills and those with 1 as requests; any
      // other value falls into neither count.
      val fillCount = buffer.count { it.sspStatisticType == 2 }
      val requestCount = buffer.count { it.sspStatisticType == 1 }
      val tsSet = buffer.map { it.sourceId }.toSet()

      ArmadaManager.eventListener?.trackEvent("SSP_BUFFER_SEND", mapOf(
        "buffer_size" to buffer.size,
        "request_count" to requestCount,
        "fill_count" to fillCount,
        "tu_set" to tsSet.toString(),
        "trigger" to trigger.name,
        "wait_time" to System.currentTimeMillis() - lastAddTime
      ))

      if (ArmadaManager.debugEnabled) {
        ArmadaLog.verbose("send buffer ssp, size=${buffer.size} $buffer")
      }
      val url = CMD.GG_STAT_V2.url ?: return null

      val params = buffer.map { it.getParams() }
      val body = mapOf("data" to params)

      var retry = 0
      // Up to three attempts run (retry 0, 1, 2). A success breaks out at once. Every failure or
      // exception is followed by a 3-second sleep, including the last one.
      do {
        try {
          ArmadaManager.eventListener?.trackEvent("REQUEST_SSPSTAT_V2", mapOf(
            "status" to "request",
            "retry" to retry
          ))
          val response = ApiHttpClient.getInstance().executePost(url, null, body)
          val code = response.code()
          if (response.isSuccessful) {
            ArmadaManager.eventListener?.trackEvent("REQUEST_SSPSTAT_V2", mapOf(
              "status" to "success",
              "retry" to retry,
              "code" to code
            ))
            response.close()
            break
          } else {
            ArmadaManager.eventListener?.trackEvent("REQUEST_SSPSTAT_V2", mapOf(
              "status" to "fail",
              "retry" to retry,
              "code" to code
            ))
            response.close()
          }
        } catch (e: Exception) {
          e.printStackTrace()
          ArmadaManager.eventListener?.trackEvent("REQUEST_SSPSTAT_V2", mapOf(
            "status" to "fail",
            "retry" to retry,
            "code" to -1,
            "msg" to (e.message ?: "")
          ))
        }
        try {
          Thread.sleep(3000L)
        } catch (e: InterruptedException) {
          e.printStackTrace()
        }

        retry += 1
      } while (retry <= 2)
      return null
    }
  }

  /**
   * flush copies this list under the object lock before clearing it, so a running task never sees
   * records added later.
   */
  private val buffer = Collections.synchronizedList(LinkedList<SSPInfo>())
  private val handler = run {
    val thread = HandlerThread("ssp_info_buffer")
    thread.start()
    Handler(thread.looper)
  }
  private var pendingFlush: Runnable? = null
  /**
   * Set only when a record is added to an empty buffer, so it marks the start of a batch;
   * wait_time is measured from it.
   */
  var lastAddTime = 0L
    private set

  init {
    // Registration is posted to the main looper because lifecycle observers are added on the main
    // thread.
    Handler(Looper.getMainLooper()).post {
      observeAppLifecycle()
    }
  }

  private fun observeAppLifecycle() {
    val lifecycleObserver = object : LifecycleObserver {
      @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
      fun onAppEnterBackgound() {
        flush(Trigger.ENTER_BACKGROUND)
      }
    }
    ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
  }

  @Synchronized
  private fun onCheckInterval() {
    flush(Trigger.CHECK_INTERVAL)
    // Clearing pendingFlush lets the next addSspInfo schedule a new 8-second timer.
    pendingFlush = null
  }

  private fun clearBuffer() = buffer.clear()

  @Synchronized
  fun addSspInfo(sspInfo: SSPInfo) {
    if(buffer.isEmpty()){
      lastAddTime = System.currentTimeMillis()
    }
    buffer.add(sspInfo)
    // flush empties the buffer under the same lock, so the size never goes past 15. The pending
    // timer still fires later, and its flush does nothing if the buffer is empty.
    if(buffer.size == 15){ //Fail-safe buffer size
      flush(Trigger.MAX_BUFFER_SIZE)
    }

    // Only one timer runs at a time. Adds at 0 s, 2 s and 5 s all use the timer set at 0 s, which
    // flushes at 8 s.
    if (pendingFlush == null) {
      pendingFlush = Runnable {
        onCheckInterval()
      }
      handler.postDelayed(pendingFlush!!, 8000L)
    }
    ArmadaManager.eventListener?.trackEvent("SSP_BUFFER_ADD", mapOf(
      "ad_space" to sspInfo.sourceId,
      "placement_id" to (sspInfo.placementId ?: ""),
      "type" to sspInfo.sspStatisticType,
      "ssp_id" to sspInfo.sspId
    ))
  }

  fun onSspImpression(){
    flush(Trigger.SSP_IMPRESSION)
  }

  @Synchronized
  private fun flush(trigger: Trigger) {
    if (buffer.isNotEmpty()) {
      SendBufferTask(trigger).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, LinkedList(buffer))
      clearBuffer()
    }
  }
}
