/*
 * Tracks the shown page and forwards page-show, click and page-hide events to an EventCollector,
 * giving each event the matching generated page id. Each page name maps to the id made on its
 * latest show. createEvent builds a TrackEvent through PageSessionTracker and keeps it as the
 * referer for later show and hide events. Several calls also flush TraceDataHolder's buffered
 * chain.
 */
package com.cloud.autotrack.tracer.collect

import com.cloud.autotrack.debugView.log.LogModule
import com.cloud.autotrack.tracer.model.TrackEvent
import com.cloud.autotrack.tracer.view.PageIdGenerator
import com.cloud.autotrack.tracer.view.ViewLogger
import com.cloud.typedef.TrackType

class DataCollectImpl private constructor(): TrackEventFactory, PageEventCallback {

    companion object {

        @Volatile
        private var instance: DataCollectImpl? = null

        fun getInstance(): DataCollectImpl {
            return if (instance != null) instance!!
            else synchronized(this) {
                instance ?: DataCollectImpl().also {
                    instance = it
                }
            }
        }

    }

    private val pageCollector: TrackEventFactory by lazy { PageSessionTracker() }

    private val eventCollector: PageEventCallback by lazy { EventCollector() }

    private val sessionCollector by lazy { CollectHolder() }

    private val externalCollector by lazy { CollectHelper() }

    private var pageName: String? = null

    private var pageInfo: TrackEvent? = null

    private val pageIdName: HashMap<String, String> by lazy {
        HashMap()
    }

    override fun onPageShow(name: String, refererUrl: String?, refererId: String?, refererParams: String?) {
        LogModule.getInstance().logMessage("PAGE_SHOW: $name")
        // The referer comes from the last event built by createEvent, not from the previous page
        // shown, and is null before the first createEvent.
        var referer : String? = pageInfo?.pageName
        val rfID = pageInfo?.pageId
        val trackID = PageIdGenerator.createPageId()
        pageName = name
        // Showing the same page name again replaces its id, so later clicks and hides use the
        // newest one.
        pageIdName[name] = trackID
        eventCollector.onPageShow(name, referer, rfID, trackID)
    }

    override fun onClick(clickViewName: String, pathId: String, customData: String?, pageData: String?) {

        // Computed only for the log line, so "list#btn" logs "btn" while pathId is forwarded
        // unchanged.
        val path = pathId.let{
            try{
                if (it.indexOf('#') == -1) it else it.substring(it.indexOf('#') + 1)
            } catch (e: Exception){
                e.toString()
            }
        }
        LogModule.getInstance().logMessage("CLICK: $path")
        // This is null if no page has been shown yet.
        val pageId = pageName?.let {
            pageIdName[it]
        }
        eventCollector.onClick(clickViewName, pathId, customData, pageId)
    }

    override fun createEvent(eventName: String, targetType: Long, traceId: Long, data: String?, pageInfo: TrackType.Page?): TrackEvent {
        // An id is found only when eventName equals a page name passed to onPageShow.
        val pageId = pageIdName[eventName]
        val e = pageCollector.createEvent(eventName, targetType, traceId, pageId, pageInfo)
        this.pageInfo = e
        // Called for its side effect of reporting and clearing the chain, and the returned target
        // string is not kept.
        TraceDataHolder.getTargetFor(TrackType.Event.PAGE_HIDE)
        return e
    }

    override fun onPageHide(name: String, refererUrl: String?, refererParams: String?, refererId: String?) {
        LogModule.getInstance().logMessage("PAGE_HIDE: $name")
        // The current page's own id is looked up by the hidden page's name.
        eventCollector.onPageHide(name, pageInfo?.pageName, pageInfo?.pageId, pageIdName[name])
    }

    fun onSessionEnd(uuid: String?) {
        eventCollector.onSessionEnd(uuid)
        // Ending a session flushes any buffered events.
        TraceDataHolder.getTargetFor(TrackType.Event.SESSION_END)
    }

    fun onNotificationClick(uuid: String?, timeString: String?, openInside: Boolean) {
        ViewLogger.error("Tracer", "click notification: " + timeString)
        TraceDataHolder.report()
    }

    fun onPopupClick(uuid: String?, popupTime: String?) {
        ViewLogger.error("Tracer", "click outer popup: " + popupTime)
        TraceDataHolder.report()
    }

}
