/*
 * Times page loads keyed by a unique page string. startPageTrack stores a pooled PageTrackTD with
 * its start time, endApiTrack stamps when the page's request finished, and endPageTrack adds
 * timing and context values, passes the record to RecordProcessorImpl and drops the entry. All
 * entries live in one map shared under LOCK. On ON_DESTROY the entry keyed by the owner's class
 * name is removed, and startTrackCacheCheck reports and removes entries older than 60 seconds
 * under the path path_timeout_record.
 */
package com.daltedex.literaturemodule.aop.record

import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.Logger
import com.daltedex.literaturemodule.aop.model.EventParams
import com.daltedex.literaturemodule.aop.model.PageTrackTD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 事件处理类
 * 其它模块访问此类的方法进行相关统计事件的开始和记录
 * */
class TrackDataHandler : LifecycleEventObserver {


  companion object {
    private val LOCK = Any()

    /**
     * One shared handler, created on first access.
     */
    val instance: TrackDataHandler by lazy { TrackDataHandler() }
  }

  private val mRecordProcessor: PageTrackRecorder by lazy { RecordProcessorImpl() }

  /**
   * 用于缓存页面统计事件开始记录
   * key: 页面唯一标识
   * value: 统计事件
   * */
  private val pageTracks = mutableMapOf<String, PageTrackTD>()

  /**
   * 记录Activity或Fragment Destroy事件，对打点缓存进行清理
   * */
  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    // 接收到Activity或Fragment Destroy事件
    if (event == Lifecycle.Event.ON_DESTROY) {
      // Only entries started with the owner's canonical class name match; anonymous or local
      // classes have none, so nothing is removed.
      source.javaClass.canonicalName?.let { className ->
        synchronized(LOCK) {
          if (pageTracks.containsKey(className)) {
            pageTracks.remove(className)
          }
        }
        if (!pageTracks.isNullOrEmpty()) {
          startTrackCacheCheck()
        }
      }
    }
  }

  /**
   * 启动打点缓存检测
   * */
  fun startTrackCacheCheck() {
    // Runs on the Default dispatcher; an entry started at 1000 ms and checked at 61000 ms is old
    // enough to expire.
    GlobalScope.launch(context = Dispatchers.Default) {
      synchronized(LOCK) {
        // Keys are collected first because removing entries while iterating the map would throw.
        val deleteKeys = mutableListOf<String>()
        pageTracks.forEach { entry ->
          if (System.currentTimeMillis() - entry.value.startTime >= 60 * 1000)
            deleteKeys.add(entry.key)
        }
        deleteKeys.forEach { key ->
          if (pageTracks.containsKey(key)) {
            pageTracks[key]?.let {
              it.path = "path_timeout_record"
              val endTime = System.currentTimeMillis()
              // The duration is -1 when no positive start time was set.
              val pageOpenDuration = if (it.startTime > 0) endTime - it.startTime else -1
              it.values["starttime"] = it.startTime
              it.values["endtime"] = endTime
              it.values["open_duration"] = pageOpenDuration
              it.values["timeout_record_event"] = key
              mRecordProcessor.onPageTrack(it)
            }
            pageTracks.remove(key)
          }

        }
      }

    }
  }

  fun startPageTrack(uniqueKey: String, params: EventParams?) {
    Logger.debug("TrackDataHandler", "start page track -> page name: $uniqueKey")
    synchronized(LOCK) {
      // A second start for the same key replaces the old record without reporting it.
      if (pageTracks.containsKey(uniqueKey)) {
        pageTracks.remove(uniqueKey)
      }
      val pageTrackTD = PageTrackTD.obtain("path_page_speed")
      params?.getParams()?.let { valueMap ->
        pageTrackTD.values.putAll(valueMap)
      }
      // Sets bit 0x01, which RecordProcessorImpl clears before recycling.
      pageTrackTD.setFlags()
      Logger.debug("TrackDataHandler", "start page track -> KJTrackTD: $pageTrackTD, ${pageTrackTD.toDebugString()}")

      pageTracks[uniqueKey] = pageTrackTD
    }

  }

  fun endApiTrack(uniqueKey: String, isSuccess: Boolean) {
    Logger.debug("TrackDataHandler", "api end track -> page name: $uniqueKey")
    if (pageTracks.containsKey(uniqueKey)) {
      synchronized(LOCK) {
        pageTracks[uniqueKey]?.let {
          // Stores endTime and success, which endPageTrack later reads through endTime > 0.
          it.finish(isSuccess)
          pageTracks[uniqueKey] = it
        }
      }
    }
  }

  fun endPageTrack(uniqueKey: String, params: EventParams? = null, extra: String? = null) {
    Logger.debug("TrackDataHandler", "end page track -> page name: $uniqueKey, extra: ${params?.getParams()}")
    if (pageTracks.containsKey(uniqueKey)) {
      synchronized(LOCK) {
        pageTracks[uniqueKey]?.let {
          // A non-empty extra replaces the path; null or empty gives path_page_speed.
          it.path = if (TextUtils.isEmpty(extra)) "path_page_speed" else extra
          val endTime = System.currentTimeMillis()
          val pageOpenDuration = if (it.startTime > 0) endTime - it.startTime else -1
          params?.getParams()?.let { valueMap ->
            it.values.putAll(valueMap)
          }
          it.values["starttime"] = it.startTime
          it.values["endtime"] = endTime
          // For example, with start at 1000, request end at 1400 and page end at 1900,
          // open_duration_service is 400, result is 1 or 0, and open_duration is 900.
          if (it.endTime > 0) {
            it.values["apitime"] = it.endTime
            it.values["open_duration_service"] = it.endTime - it.startTime
            it.values["result"] = if (it.isSuccess()) 1 else 0
          }
          it.values["open_duration"] = pageOpenDuration
          // A location supplied in params takes priority over the key.
          if (!it.values.containsKey("location")) {
            it.values["location"] = uniqueKey
          }
          it.values["lang"] = LanguageManager.languageUsage ?: ""
          Logger.debug("TrackDataHandler", "end page track -> TrackTD: $it, ${it.toDebugString()}")
          // onPageTrack recycles the record, so the removal that follows only drops the map's
          // reference to it.
          mRecordProcessor.onPageTrack(it)
        }
        pageTracks.remove(uniqueKey)
      }
    } else {
      Logger.error("TrackDataHandler", "end page track -> page name: $uniqueKey, but found no this page load start!!!")
    }
  }
}
