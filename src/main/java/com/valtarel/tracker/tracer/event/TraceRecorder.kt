/*
 * Receives page, click, session, ad and notification callbacks and forwards them to the page,
 * event, session and ad delegates. It keeps the page ids generated at page show and the last
 * created page node, and feeds them into later events. Creating a page node triggers a
 * page-transition dispatch, while a pause or end drains the whole chain before the session record
 * is logged.
 */
package com.valtarel.tracker.tracer.event

import app.module.log.LogModule
import com.valtarel.tracker.tracer.TraceBackend
import com.valtarel.tracker.tracer.Tracer
import com.valtarel.tracker.tracer.model.TraceEvent
import com.valtarel.tracker.tracer.util.IdGenerator
import com.valtarel.tracker.tracer.util.Logger
import com.fenreto.i.Pas

/** Orchestrates page lifecycle events, forwarding them to the event chain. */
class TraceRecorder private constructor() :
    EventFactory, PageEventListener, AppVisibilityListener, TraceBackend {

    companion object factory {
        @Volatile
        private var instance: TraceRecorder? = null

        fun getInstance(): TraceRecorder {
            // The volatile field lets the unlocked read see a fully set instance, and the second
            // check inside the lock stops two threads from creating separate instances.
            return instance ?: synchronized(this) {
                instance ?: TraceRecorder().also { instance = it }
            }
        }
    }

    /** Page ids generated on page show, keyed by page name. */
    private val pageNames = HashMap<String, String>()

    private var currentNode: TraceEvent? = null
    private var currentPageName: String? = null
    private val pageTracker: EventFactory = PageOpener()
    private val eventSink: PageEventListener = EventSender()
    private val sessionTracker: AppVisibilityListener = SessionStarter()
    private val adTracker: TraceBackend = AdRecorder()

    override fun onBackground() {
        sessionTracker.onBackground()
    }

    override fun onForeground() {
        sessionTracker.onForeground()
    }

    override fun onPageEnter(prevPageName: String?) {
        // Drains the chain first, then passes the returned page name on, so the pause record
        // carries the last dispatched page.
        eventSink.onPageEnter(EventChain.dispatchEvent(Pas.Event.SESSION_PAUSE))
    }

    override fun onEvent(prevPageName: String?) {
        eventSink.onEvent(EventChain.dispatchEvent(Pas.Event.SESSION_END))
    }

    override fun createEvent(
        name: String,
        endTime: Long,
        startTime: Long,
        pageId: String?,
        page: Pas.Page?
    ): TraceEvent {
        // The page id comes from pageNames by page name, so a page that was never shown gets a
        // null id.
        val node =
            pageTracker.createEvent(name, endTime, startTime, pageNames[name], page)
        currentNode = node
        // The dispatch runs after the new page is appended, so the new page counts as the last
        // page in the boundary search.
        EventChain.dispatchEvent(Pas.Event.PAGE_HIDE)
        return node
    }

    override fun onSessionEnd(name: String) {
        eventSink.onSessionEnd(name)
    }

    fun getCurrentPageName(): String? {
        return pageNames[currentPageName]
    }

    override fun recordMessage(notiName: String) {
        Logger.error("Tracer", "click cos: ${notiName}")
        EventChain.attachOrigins()
        // Missing launch origins on nodes already buffered are filled before the push flag is set
        // and the notification node is appended.
        Tracer.getInstance().setPushNotification(true)
        adTracker.recordMessage(notiName)
    }

    override fun onPageShow(
        name: String,
        sourcePageName: String?,
        enterPageName: String?,
        newPageName: String?
    ) {
        LogModule.getInstance().log("PAGE_SHOW: $name")
        eventSink.onPageShow(
            name,
            currentNode?.pageName, currentNode?.eventName,
            currentPageName.let {
                val pageId = IdGenerator.createPageId()
                currentPageName = name
                pageNames[name] = pageId
                pageId
            }
        )
    }

    override fun onPageLeave(name: String) {
        eventSink.onPageLeave(name)
    }

    override fun onPageHide(
        name: String,
        sourcePageName: String?,
        enterPageName: String?,
        newPageName: String?
    ) {
        LogModule.getInstance().log("PAGE_HIDE: $name")
        eventSink.onPageHide(
            name, currentNode?.pageName,
            currentNode?.eventName,
            pageNames[name]
        )
    }

    override fun onClick(clickViewName: String, pathId: String, rawPath: String?) {
        val name = try {
            // Keeps the text after the first '#' for logging only; for example, list#item_3 logs
            // item_3.
            if (pathId.indexOf('#') == -1) pathId else pathId.substring(
                pathId.indexOf('#') + 1
            )
        } catch (e: Exception) {
            e.toString()
        }
        LogModule.getInstance().log("CLICK: $name")
        eventSink.onClick(clickViewName, pathId, pageNames[currentPageName])
    }

    override fun recordAd(
        type: Pas.Ad,
        adSpace: String,
        adName: String?,
        content: String?,
        tid: String?
    ) {
        Logger.error("Tracer", "click ad: ${adSpace}")
        // The tid argument is replaced by the id of the page shown last.
        adTracker.recordAd(type, adSpace, adName, content, pageNames[currentPageName])
    }
}
