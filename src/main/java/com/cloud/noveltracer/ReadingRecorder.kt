/*
 * Keeps process-wide reading and listening state in one singleton and turns it into analytics
 * events: each record or report method builds a HashMap of fields, passes it to the configured
 * NtuTracer's trackEvent, to Analytics.instance for most of them, and writes a debug line. Chapter
 * timing needs a start call before its report: startReadChapter before reportReadChapter,
 * startListenChapter before reportListenChapter, startPage before reportPageRead, and
 * startRealListen before each reportRealListenPage. Page reports add to the pages and words
 * counters, which the next reportReadChapter sends and startReadChapter clears. Funnel actions
 * such as show, click, begin and the deep levels are sent at most once per sid, tracked in
 * in-memory lists.
 */
package com.cloud.noveltracer

import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import com.cloud.noveltracer.search.NtuSearchModel

/**
 * 阅读事件（NtuAction）上报与页面级时长/字数统计
 */
object ReadingRecorder {

    /**
     * Listening chapter state: listenStartTime is the tracer timestamp and chapterListenAction the
     * elapsedRealtime value set by startListenChapter; listenChapter and listenChapterBookId are
     * cleared to 0 after each listen report, while currentListenChapter keeps the last chapter for
     * LISTEN_DEEP events.
     */
    private var listenStartTime = 0L
    private var listenChapter = 0
    private var listenChapterBookId = 0L
    private var currentListenChapter = 0
    internal var listenBookId = 0L

    /**
     * realListen* hold the start of one listened page and are zeroed after each
     * reportRealListenPage, so every page needs its own startRealListen call.
     */
    private var realListenStartTime = 0L
    private var realListenAction = 0L
    /**
     * Reading chapter state mirrors the listening set: chapter and bookId are zeroed by
     * reportReadChapter, while currentChapter survives so a later DEEP event can still name the
     * chapter.
     */
    private var chapterReadStartTime = 0L
    private var chapterReadAction = 0L
    private var chapter = 0
    private var bookId = 0L
    private var currentChapter = 0
    /**
     * Set to the book id passed with a BEGIN action, and used as the book id in page reports when
     * the current bookId is 0.
     */
    internal var beginTime = 0L
    /**
     * Running totals of pages and characters reported by the page methods since the last
     * startReadChapter; reportReadChapter sends them without clearing them.
     */
    private var pages = 0
    private var words = 0
    private var pageStart = 0L
    private var pageAction = 0L
    internal var isPaused = false
    private var chapterListenAction = 0L

    /**
     * The tracer that receives every event; it stays the placeholder UninitializedRecorder until
     * setConfig accepts a real one.
     */
    private var config: NtuTracer = UninitializedRecorder()
    internal var productNumber: String = config.getUserId()
    private val osVersion: String = Build.VERSION.RELEASE
    internal var currentModel: NtuModel = NtuModelBuilder.createEmpty()
    private var bookTitle: String = ""

    /**
     * Each list holds the sids already reported for one deduplicated action, so a repeated action
     * for the same sid is dropped; the lists are only added to, never cleared, for the life of the
     * process.
     */
    private val moreActions = arrayListOf<String>()
    private val beginActions = arrayListOf<String>()
    private val deep1Actions = arrayListOf<String>()
    private val deep2Actions = arrayListOf<String>()
    private val deep3Actions = arrayListOf<String>()
    private val deep4Actions = arrayListOf<String>()
    private val deepActions = arrayListOf<String>()
    private val rightActions = arrayListOf<String>()
    private val leftActions = arrayListOf<String>()
    private val listenBeginActions = arrayListOf<String>()
    private val listenDeep1Actions = arrayListOf<String>()
    private val listenDeep2Actions = arrayListOf<String>()
    private val listenDeep3Actions = arrayListOf<String>()
    private val listenDeep4Actions = arrayListOf<String>()
    private val listenDeepActions = arrayListOf<String>()
    private val listenRightActions = arrayListOf<String>()
    private val listenLeftActions = arrayListOf<String>()


    fun setPaused(paused: Boolean) {
        this.isPaused = paused
    }

    fun getBeginTime(): Long {
        return beginTime
    }

    fun getListenBookId(): Long {
        return listenBookId;
    }

    fun getCurrentModel(): NtuModel {
        return currentModel;
    }

    fun getConfig(): NtuTracer {
        return config;
    }


    fun getProductNumber(): String {
        return productNumber;
    }

    fun isPaused(): Boolean {
        return isPaused;
    }

    /**
     * Sends one READ event for the chapter opened by startReadChapter; a chapter below 1,
     * including the 0 left by an earlier report, sends nothing, so each chapter is reported once.
     */
    fun reportReadChapter() {
        if (chapter < 1) return
        // Saved before chapter is zeroed below so that a following DEEP action can still report
        // this chapter.
        currentChapter = chapter
        // Gives the model a sid derived from its ntu if it has none, so the event and later ones
        // share an id.
        if (currentModel.sid.isEmpty()) {
            currentModel.sid = createNtuId(currentModel.ntu)
        }
        val startTime = chapterReadAction
        val endTime = SystemClock.elapsedRealtime()
        val timestamp = chapterReadStartTime
        val timestampEnd = config.getTimestamp()
        val hashMap = HashMap<String, Any>()
        val action = NtuAction.READ.getValue()
        val nid =
            if (currentModel.isCrs == 1 && currentModel.nid.isNotEmpty()) currentModel.nid else ""
        val ntu = if (currentModel.ntu.isNotEmpty()) currentModel.ntu else ""
        val bookId = bookId
        val isCrs = currentModel.isCrs
        val isUploading = currentModel.isUploading
        val sid = if (currentModel.sid.isNotEmpty()) currentModel.sid else ""
        val src = if (currentModel.src.isNotEmpty()) currentModel.src else ""
        val addToShelfType = currentModel.addToShelfType
        val isBookFirstRead = currentModel.isBookFirstRead
        val chapterIndex = chapter
        // Measured with elapsedRealtime rather than the tracer timestamps, so it is in
        // milliseconds and unaffected by wall-clock changes; for a start of 10000 and an end of
        // 72500 the duration is 62500.
        val duration = endTime - startTime
        val version = "5.2.3.6"
        val pages = pages
        val words = words
        val route = currentModel.route
        val cpkg = currentModel.cpkg
        val tracing = currentModel.tracing

        hashMap.put("action", action)
        hashMap.put("nid", nid)
        hashMap.put("ntu", ntu)
        hashMap.put("book_id", bookId)
        hashMap.put("is_crs", isCrs)
        hashMap.put("is_uploading", isUploading)
        hashMap.put("sid", sid)
        hashMap.put("ntu_src", src)
        hashMap.put("add_to_library_type", addToShelfType)
        hashMap.put("is_book_first_read", isBookFirstRead)
        hashMap.put("chapter", chapterIndex)
        hashMap.put("start_time", timestamp)
        hashMap.put("end_time", timestampEnd)
        hashMap.put("duration", duration)
        hashMap.put("sdk_version", version)
        hashMap.put("pages", pages)
        hashMap.put("characters", words)
        hashMap.put("route", route)
        hashMap.put("cpkg", cpkg)
        // The safe call leaves the field out both when tracing is null and when it is empty.
        if (tracing?.isNotEmpty() == true) {
            hashMap.put("recommendation_strategy", tracing)
        }

        config.trackEvent(NtuConfig.pathNovelV1, hashMap)
        Analytics.instance.track(hashMap)
        logRecord(hashMap)
        logDebug(
            "PageDetail",
            "book_id = ${hashMap["book_id"]}, sid = ${hashMap["sid"]}, chapter = ${hashMap["chapter"]}, characters = ${hashMap["characters"]}, action = ${hashMap["action"]}  ${hashMap["pages"]} page(s)"
        )
        // Clearing bookId and chapter makes a second call return early and makes page reports fall
        // back to beginTime for the book id.
        this.bookId = 0L
        chapter = 0
    }

    /**
     * Listening counterpart of reportReadChapter: sends a LISTEN event for the chapter from
     * startListenChapter, with no page or character counts, then clears listenChapter so it is
     * sent only once.
     */
    fun reportListenChapter() {
        if (listenChapter < 1) return
        currentListenChapter = listenChapter
        if (currentModel.sid.isEmpty()) {
            currentModel.sid = createNtuId(currentModel.ntu)
        }
        val startTime = chapterListenAction
        val endTime = SystemClock.elapsedRealtime()
        val timestamp = listenStartTime
        val timestampEnd = config.getTimestamp()
        val hashMap = HashMap<String, Any>()
        val action = NtuAction.LISTEN.getValue()
        val nid =
            if (currentModel.isCrs == 1 && currentModel.nid.isNotEmpty()) currentModel.nid else ""
        val ntu = if (currentModel.ntu.isNotEmpty()) currentModel.ntu else ""
        val bookId = listenChapterBookId
        val isCrs = currentModel.isCrs
        val isUploading = currentModel.isUploading
        val sid = if (currentModel.sid.isNotEmpty()) currentModel.sid else ""
        val src = if (currentModel.src.isNotEmpty()) currentModel.src else ""
        val addToShelfType = currentModel.addToShelfType
        val isBookFirstRead = currentModel.isBookFirstRead
        val chapterIndex = listenChapter
        val duration = endTime - startTime
        val version = "5.2.3.6"
        val route = currentModel.route
        val cpkg = currentModel.cpkg
        val tracing = currentModel.tracing

        hashMap.put("action", action)
        hashMap.put("nid", nid)
        hashMap.put("ntu", ntu)
        hashMap.put("book_id", bookId)
        hashMap.put("is_crs", isCrs)
        hashMap.put("is_uploading", isUploading)
        hashMap.put("sid", sid)
        hashMap.put("ntu_src", src)
        hashMap.put("add_to_library_type", addToShelfType)
        hashMap.put("is_book_first_read", isBookFirstRead)
        hashMap.put("chapter", chapterIndex)
        hashMap.put("start_time", timestamp)
        hashMap.put("end_time", timestampEnd)
        hashMap.put("duration", duration)
        hashMap.put("sdk_version", version)
        hashMap.put("route", route)
        hashMap.put("cpkg", cpkg)
        if (tracing?.isNotEmpty() == true) {
            hashMap.put("recommendation_strategy", tracing)
        }
        config.trackEvent(NtuConfig.pathNovelV1, hashMap)
        Analytics.instance.track(hashMap)
        logRecord(hashMap)
        listenChapterBookId = 0L
        listenChapter = 0
    }

    /**
     * Accepts the tracer only when its user id is exactly two characters; otherwise it throws and
     * keeps the previous config and productNumber.
     */
    fun setConfig(recorder: NtuTracer) {
        val productNumberLengthSet = 2
        if (productNumberLengthSet == recorder.getUserId().length) {
            this.productNumber = recorder.getUserId()
            this.config = recorder
        } else {
            throw RuntimeException("ProductNumber格式有误！！！请传入长度为2的字符串！！！")
        }
    }

    /**
     * Sends one reading funnel event for a book; the passed model is changed in place, as its sid
     * may be replaced.
     */
    fun recordReadAction(
        action: NtuAction,
        bookId: Long,
        ntuModel: NtuModel,
        bookTitle: String = ""
    ) {
        // For push entries the sid is taken from nid, so repeated pushes of the same item share
        // one sid for deduplication.
        if (ntuModel.sType == NtuConfig.pushType) {
            ntuModel.sid = ntuModel.nid
        }
        // SHOW always gets a new sid, and any model without one gets one, before deduplication
        // runs.
        if (action == NtuAction.SHOW || TextUtils.isEmpty(ntuModel.sid)) {
            ntuModel.sid = createNtuId(ntuModel.ntu)
        }
        // Drops the event when markReadAction has already seen this sid for this action; actions
        // outside the deduplicated set always pass.
        if (!markReadAction(ntuModel.sid, action)) {
            logDebug(
                "NtuRecorder",
                "sid = ${ntuModel.sid}, action = $action 已经记录过了，不重复记录"
            )
            return
        }

        // Only BEGIN updates the shared state, making this model and book the context for later
        // chapter and page reports.
        if (action == NtuAction.BEGIN) {
            this.bookId = bookId
            this.bookTitle = bookTitle
            this.beginTime = bookId
            this.currentModel = ntuModel
        }

        val hashMap = HashMap<String, Any>()
        val nid =
            if (ntuModel.isCrs == 1 && ntuModel.nid.isNotEmpty()) ntuModel.nid else ""
        val ntu = if (ntuModel.ntu.isNotEmpty()) ntuModel.ntu else ""
        val sid = if (ntuModel.sid.isNotEmpty()) ntuModel.sid else ""
        val src = if (ntuModel.src.isNotEmpty()) ntuModel.src else ""
        // DEEP uses currentChapter, which survives reportReadChapter: after chapter 5 is reported,
        // chapter is 0 but a DEEP event still carries 5; other actions carry chapter and so report
        // 0 once the chapter has been sent.
        val chapterIndex =
            if (action == NtuAction.DEEP) currentChapter else this.chapter
        val cpkg = ntuModel.cpkg
        val version = "5.2.3.6"
        val route = ntuModel.route
        val tracing = ntuModel.tracing

        hashMap.put("nid", nid)
        hashMap.put("ntu", ntu)
        hashMap.put("book_id", bookId)
        hashMap.put("is_crs", ntuModel.isCrs)
        hashMap.put("is_uploading", ntuModel.isUploading)
        hashMap.put("sid", sid)
        hashMap.put("ntu_src", src)
        hashMap.put("add_to_library_type", ntuModel.addToShelfType)
        hashMap.put("is_book_first_read", ntuModel.isBookFirstRead)
        hashMap.put("mtype", ntuModel.mType)
        hashMap.put("stype", ntuModel.sType)
        hashMap.put("action", action.getValue())
        hashMap.put("chapter", chapterIndex)
        hashMap.put("cpkg", cpkg)
        hashMap.put("sdk_version", version)
        // The route field is sent only for click, begin and the deep levels.
        if (action == NtuAction.CLICK || action == NtuAction.BEGIN || action == NtuAction.DEEP || action == NtuAction.DEEP1
            || action == NtuAction.DEEP2 || action == NtuAction.DEEP3 || action == NtuAction.DEEP4
        ) {
            hashMap.put("route", route)
        }
        if (tracing?.isNotEmpty() == true) {
            hashMap.put("recommendation_strategy", tracing)
        }

        config.trackEvent(NtuConfig.pathNovelV1, hashMap)
        Analytics.instance.track(hashMap)
        logRecord(hashMap)
    }

    /**
     * Opens a reading chapter: stores the book, chapter and model, takes both clock readings used
     * by reportReadChapter, and clears the page and character totals.
     */
    fun startReadChapter(bookId: Long, chapterIndex: Int, ntu: NtuModel) {
        this.bookId = bookId
        this.chapter = chapterIndex
        this.currentChapter = chapterIndex
        this.currentModel = ntu
        this.chapterReadAction = SystemClock.elapsedRealtime()
        this.chapterReadStartTime = config.getTimestamp()
        this.pages = 0
        this.words = 0
        logDebug("PageDetail", "doChapterStart")
    }

    /**
     * Takes the start readings for one listened page; reportRealListenPage needs both to be
     * non-zero and zeroes them afterwards.
     */
    fun startRealListen() {
        realListenAction = SystemClock.elapsedRealtime()
        realListenStartTime = config.getTimestamp()
        logDebug("PageDetail", "doRealListenPageStart")
    }

    /**
     * Listening counterpart of recordReadAction, with the same sid rules and deduplication through
     * markListenAction; LISTEN_BEGIN sets listenBookId, listenChapterBookId, the model and the
     * title.
     */
    fun recordListenAction(
        action: NtuAction,
        bookId: Long,
        model: NtuModel,
        bookTitle: String = ""
    ) {
        if (model.sType == NtuConfig.pushType) {
            model.sid = model.nid
        }
        if (action == NtuAction.LISTEN_SHOW || TextUtils.isEmpty(model.sid)) {
            model.sid = createNtuId(model.ntu)
        }

        if (!markListenAction(model.sid, action)) {
            logDebug(
                "NtuRecorder",
                "recordListen sid = ${model.sid}, action = $action 已经记录过了，不重复记录"
            )
            return
        }

        if (action == NtuAction.LISTEN_BEGIN) {
            this.listenBookId = bookId
            this.listenChapterBookId = bookId
            this.currentModel = model
            this.bookTitle = bookTitle
        }

        val hashMap = HashMap<String, Any>()
        val nid =
            if (model.isCrs == 1 && model.nid.isNotEmpty()) model.nid else ""
        val ntu = if (model.ntu?.isNotEmpty() == true) model.ntu else ""
        val sid = if (model.sid?.isNotEmpty() == true) model.sid else ""
        val src = if (model.src.isNotEmpty()) model.src else ""
        // LISTEN_DEEP uses currentListenChapter, which keeps the last chapter after
        // reportListenChapter clears listenChapter.
        val chapterIndex =
            if (action == NtuAction.LISTEN_DEEP) currentListenChapter else this.listenChapter
        val cpkg = model.cpkg
        val version = "5.2.3.6"
        val route = model.route
        val tracing = model.tracing

        hashMap.put("nid", nid)
        hashMap.put("ntu", ntu)
        hashMap.put("book_id", bookId)
        hashMap.put("is_crs", model.isCrs)
        hashMap.put("is_uploading", model.isUploading)
        hashMap.put("sid", sid)
        hashMap.put("ntu_src", src)
        hashMap.put("add_to_library_type", model.addToShelfType)
        hashMap.put("is_book_first_read", model.isBookFirstRead)
        hashMap.put("mtype", model.mType)
        hashMap.put("stype", model.sType)
        hashMap.put("action", action.getValue())
        hashMap.put("chapter", chapterIndex)
        hashMap.put("sdk_version", version)
        hashMap.put("cpkg", cpkg)
        // The route field is sent only for listen click, begin and the deep levels.
        if (action == NtuAction.LISTEN_CLICK || action == NtuAction.LISTEN_BEGIN || action == NtuAction.LISTEN_DEEP || action == NtuAction.LISTEN_DEEP1
            || action == NtuAction.LISTEN_DEEP2 || action == NtuAction.LISTEN_DEEP3 || action == NtuAction.LISTEN_DEEP4
        ) {
            hashMap.put("route", route)
        }
        if (tracing?.isNotEmpty() == true) {
            hashMap.put("recommendation_strategy", tracing)
        }

        config.trackEvent(NtuConfig.pathNovelV1, hashMap)
        Analytics.instance.track(hashMap)
        logRecord(hashMap)
    }

    /**
     * Sends one DELETE event for several books: the ids go in book_id_list, book_id and chapter
     * are fixed at 0, the type fields are fixed constants, and the sid is always newly created
     * from the model's ntu.
     */
    fun recordDeleteBooks(list: ArrayList<Long>, ntu: NtuModel) {
        val hashMap = HashMap<String, Any>()
        val ntuValue = if (ntu.ntu.isNotEmpty()) ntu.ntu else ""

        hashMap.put("nid", "")
        hashMap.put("ntu", ntuValue)
        hashMap.put("book_id", 0)
        hashMap.put("book_id_list", list)
        hashMap.put("is_crs", 0)
        hashMap.put("is_uploading", ntu.isUploading)
        hashMap.put("sid", createNtuId(ntu.ntu))
        hashMap.put("mtype", NtuConfig.tuwenType)
        hashMap.put("stype", NtuConfig.embeddedType)
        hashMap.put("action", NtuAction.DELETE.getValue())
        hashMap.put("chapter", 0)
        hashMap.put("sdk_version", "5.2.3.6")
        hashMap.put("cpkg", ntu.cpkg)

        config.trackEvent(NtuConfig.pathNovelV1, hashMap)
        Analytics.instance.track(hashMap)
        logRecord(hashMap)
    }

    /**
     * Marks the start of a page; reportPageRead measures from here and does not reset these
     * values, so without a new startPage the next page's duration runs from the same start.
     */
    fun startPage() {
        pageAction = SystemClock.elapsedRealtime()
        pageStart = config.getTimestamp()
        logDebug("PageDetail", "doPageStart")
    }

    /**
     * Sends one page event to the detail path and adds one page and the page's characters to the
     * chapter totals; it does nothing for a chapter id below 1 or before startPage has run.
     */
    fun reportPageRead(model: PageModel, action: String) {
        if (model.chapter_id < 1) return
        val actionStart = pageAction
        val timestamp = pageStart
        if (timestamp == 0L || actionStart == 0L) return
        val actionEnd = SystemClock.elapsedRealtime()
        val timestampEnd = config.getTimestamp()
        val hashMap = HashMap<String, Any>()

        val currentBookId = bookId
        val os = "android"
        val version = osVersion
        val nid =
            if (currentModel.isCrs == 1 && currentModel.nid.isNotEmpty()) currentModel.nid else ""
        val ntu = if (currentModel.ntu.isNotEmpty()) currentModel.ntu else ""
        val actionValue = NtuAction.PAGE_READ.getValue()
        // After reportReadChapter zeroes bookId, the book id sent with the last BEGIN is used
        // instead.
        val bookIdValue = if (currentBookId == 0L) beginTime else currentBookId
        val bookTitleValue = bookTitle
        val chapterIndex = model.chapter_id
        val isCrs = currentModel.isCrs
        val isUploading = currentModel.isUploading
        val sid = if (currentModel.sid.isNotEmpty()) currentModel.sid else ""
        val src = if (currentModel.src.isNotEmpty()) currentModel.src else ""
        val addToShelfType = currentModel.addToShelfType
        val isBookFirstRead = currentModel.isBookFirstRead
        val duration = actionEnd - actionStart
        val currentPageIndex = model.current_page
        val chapterPages = model.chapter_pages
        val pageType = model.page_type
        val sdkVersion = "5.2.3.6"
        val atstType = model.atst_type
        val atstParams = model.bookId

        hashMap.put("os", os)
        hashMap.put("os_version", version)
        hashMap.put("nid", nid)
        hashMap.put("ntu", ntu)
        hashMap.put("action", actionValue)
        hashMap.put("book_id", bookIdValue)
        hashMap.put("book_title", bookTitleValue)
        hashMap.put("chapter", chapterIndex)
        hashMap.put("is_crs", isCrs)
        hashMap.put("is_uploading", isUploading)
        hashMap.put("sid", sid)
        hashMap.put("ntu_src", src)
        hashMap.put("add_to_library_type", addToShelfType)
        hashMap.put("is_book_first_read", isBookFirstRead)
        hashMap.put("start_time", timestamp)
        hashMap.put("end_time", timestampEnd)
        hashMap.put("duration", duration)
        // Each event counts one page, while the pages field adds up pages until the chapter report
        // sends the total.
        hashMap.put("pages", 1)
        pages += 1
        hashMap.put("characters", model.characters)
        words += model.characters
        hashMap.put("current_page", currentPageIndex)
        hashMap.put("chapter_pages", chapterPages)
        hashMap.put("page_type", pageType)
        hashMap.put("page_action", action)
        hashMap.put("sdk_version", sdkVersion)
        hashMap.put("atst_type", atstType)
        // atst_params, which takes the model's bookId, is sent only when atst_type has non-blank
        // text.
        if (atstType.isNotBlank()) hashMap.put("atst_params", atstParams)
        hashMap.put("route", currentModel.route)
        hashMap.put("cpkg", currentModel.cpkg)

        logDebug(
            "PageDetail",
            "book_id = ${hashMap["book_id"]}, sid = ${hashMap["sid"]}, chapter = ${hashMap["chapter"]}, characters = ${hashMap["characters"]}, ${hashMap["current_page"]}/${hashMap["chapter_pages"]}, page_type = ${hashMap["page_type"]}, page_action = ${hashMap["page_action"]}, start_time = ${hashMap["start_time"]}, end_time = ${hashMap["end_time"]}, duration = ${hashMap["duration"]}"
        )
        // Unlike the action events this goes only to the tracer, not to Analytics.
        config.trackEvent(NtuConfig.pathNovelDetail, hashMap)
    }


    /**
     * Debug output for search events; keys missing from the map print as null.
     */
    private fun logSearch(hashMap: HashMap<String, Any>) {
        logDebug(
            "NtuRecorder",
            "os = ${hashMap["os"]}, " +
                    "os_version = ${hashMap["os_version"]}, " +
                    "sdk_version = ${hashMap["sdk_version"]}, " +
                    "nid = ${hashMap["nid"]}, " +
                    "src = ${hashMap["src"]}, " +
                    "action = ${hashMap["action"]}, " +
                    "key = ${hashMap["key"]}, " +
                    "type = ${hashMap["type"]}, " +
                    "rank = ${hashMap["rank"]}, "

        )
    }

    /**
     * Sends a search event; a null model, or an action or type of NONE, sends nothing.
     */
    fun recordSearch(model: NtuSearchModel?) {
        if (model == null) return
        if (model.getAction() == "NONE" || model.getType() == "NONE") return
        val hashMap = HashMap<String, Any>()
        val os = "android"
        val version = osVersion
        val sdkVersion = "5.2.3.6"
        val nid = model.nid
        val src = model.src
        val action = model.getAction()
        val key = model.getKey()
        val type = model.getType()
        val rank = model.getRank()

        hashMap.put("os", os)
        hashMap.put("os_version", version)
        hashMap.put("sdk_version", sdkVersion)
        hashMap.put("nid", nid)
        hashMap.put("src", src)
        hashMap.put("action", action)
        hashMap.put("key", key)
        hashMap.put("type", type)
        hashMap.put("rank", rank)

        config.trackEvent(NtuConfig.pathSearchV1, hashMap)
        // Search events go through trackSearch rather than track.
        Analytics.instance.trackSearch(hashMap)
        logSearch(hashMap)
    }

    /**
     * Sends one listened-page event to the detail path; it returns early for a chapter id below 1
     * or when startRealListen has not run since the last report.
     */
    fun reportRealListenPage(model: PageModel, action: String, words: Int) {
        if (model.chapter_id < 1) return
        val actionStart = realListenAction
        val timestamp = realListenStartTime
        if (timestamp == 0L || actionStart == 0L) return
        val actionEnd = SystemClock.elapsedRealtime()
        val timestampEnd = config.getTimestamp()
        val hashMap = HashMap<String, Any>()

        // Here the book id comes from the page model; beginTime is used only when that is 0.
        val currentBookId = model.bookId
        val os = "android"
        val version = osVersion
        val nid =
            if (currentModel.isCrs == 1 && currentModel.nid.isNotEmpty()) currentModel.nid else ""
        val ntu =
            if (currentModel.ntu.isNotEmpty()) currentModel.ntu else ""
        val actionValue = NtuAction.REAL_LISTEN.getValue()
        val bookIdValue = if (currentBookId == 0L) beginTime else currentBookId
        val bookTitleValue = bookTitle
        val chapterIndex = model.chapter_id
        val isCrs = currentModel.isCrs
        val isUploading = currentModel.isUploading
        val sid =
            if (currentModel.sid.isNotEmpty()) currentModel.sid else ""
        val src = if (currentModel.src.isNotEmpty()) currentModel.src else ""
        val addToShelfType = currentModel.addToShelfType
        val isBookFirstRead = currentModel.isBookFirstRead
        val duration = actionEnd - realListenAction
        val currentPageIndex = model.current_page
        val chapterPages = model.chapter_pages
        val pageType = model.page_type
        val sdkVersion = "5.2.3.6"
        val wordsValue = words

        hashMap.put("os", os)
        hashMap.put("os_version", version)
        hashMap.put("nid", nid)
        hashMap.put("ntu", ntu)
        hashMap.put("action", actionValue)
        hashMap.put("book_id", bookIdValue)
        hashMap.put("book_title", bookTitleValue)
        hashMap.put("chapter", chapterIndex)
        hashMap.put("is_crs", isCrs)
        hashMap.put("is_uploading", isUploading)
        hashMap.put("sid", sid)
        hashMap.put("ntu_src", src)
        hashMap.put("add_to_library_type", addToShelfType)
        hashMap.put("is_book_first_read", isBookFirstRead)
        hashMap.put("start_time", timestamp)
        hashMap.put("end_time", timestampEnd)
        hashMap.put("duration", duration)
        hashMap.put("pages", 1)
        pages += 1
        hashMap.put("characters", model.characters)
        // The words argument is sent as its own field, while the running total adds the page's
        // characters, the same as a read page.
        hashMap.put("words", wordsValue)
        this.words += model.characters
        hashMap.put("current_page", currentPageIndex)
        hashMap.put("chapter_pages", chapterPages)
        hashMap.put("page_type", pageType)
        hashMap.put("page_action", action)
        hashMap.put("sdk_version", sdkVersion)
        hashMap.put("route", currentModel.route)
        hashMap.put("cpkg", currentModel.cpkg)

        logDebug(
            "PageDetail",
            "book_id = ${hashMap["book_id"]}, sid = ${hashMap["sid"]}, chapter = ${hashMap["chapter"]}, characters = ${hashMap["characters"]}, ${hashMap["current_page"]}/${hashMap["chapter_pages"]}, page_type = ${hashMap["page_type"]}, page_action = ${hashMap["page_action"]}, start_time = ${hashMap["start_time"]}, end_time = ${hashMap["end_time"]}, duration = ${hashMap["duration"]}"
        )
        config.trackEvent(NtuConfig.pathNovelDetail, hashMap)
        // Zeroing the start readings means a second report without a new startRealListen returns
        // early instead of sending a duplicate.
        realListenAction = 0L
        realListenStartTime = 0L
    }

    /**
     * Rebuilds the model's ntu from the entrance and layout parts of its current ntu plus the
     * given page count, writes it back into the same model and returns that model.
     */
    fun applyNtuCode(model: NtuModel, pageCount: Int): NtuModel {
        val trackParamsCode: String = extractEntrance(model.ntu)
        val trackParamsId: String = extractLayout(model.ntu)
        val pageNumber: Int = pageCount
        val ntuCode = buildPageUrl(trackParamsCode, trackParamsId, pageNumber)
        model.ntu = ntuCode
        return model
    }

    /**
     * Common debug line for action events; keys absent from a map, such as book_title in most of
     * them, print as null.
     */
    private fun logRecord(hashMap: HashMap<String, Any>) {
        logDebug(
            "NtuRecorder",
            "ntu = ${hashMap["ntu"]}, " +
                    "nid = ${hashMap["nid"]}, " +
                    "book_id = ${hashMap["book_id"]}, " +
                    "book_title = ${hashMap["book_title"]}, " +
                    "is_crs = ${hashMap["is_crs"]}, " +
                    "is_uploading = ${hashMap["is_uploading"]}, " +
                    "sid = ${hashMap["sid"]}, " +
                    "ntu_src = ${hashMap["ntu_src"]}, " +
                    "add_to_library_type = ${hashMap["add_to_library_type"]}, " +
                    "is_book_first_read = ${hashMap["is_book_first_read"]}, " +
                    "mtype = ${hashMap["mtype"]}, " +
                    "stype = ${hashMap["stype"]}, " +
                    "action = ${hashMap["action"]}, " +
                    "chapter = ${hashMap["chapter"]}, " +
                    "cpkg = ${hashMap["cpkg"]}"
        )
    }

    /** Returns false if this sid was already recorded for the given deduplicated action. */
    private fun markReadAction(sid: String, action: NtuAction): Boolean {
        // Actions outside this set, such as READ, LISTEN or DELETE, are never deduplicated and
        // always return true.
        if (action != NtuAction.CLICK && action != NtuAction.SHOW && action != NtuAction.MORE && action != NtuAction.BEGIN && action != NtuAction.DEEP && action != NtuAction.DEEP1 && action != NtuAction.DEEP2
            && action != NtuAction.DEEP3 && action != NtuAction.DEEP4
        ) return true
        // The first time a sid is seen for an action it is stored and true is returned; a BEGIN
        // for sid "a" passes once, then the same pair falls through to the final else and returns
        // false.
        if (action == NtuAction.MORE && !moreActions.contains(sid)) {
            moreActions.add(sid)
        } else if (action == NtuAction.BEGIN && !beginActions.contains(sid)) {
            beginActions.add(sid)
        } else if (action == NtuAction.DEEP && !deepActions.contains(sid)) {
            deepActions.add(sid)
        } else if (action == NtuAction.DEEP1 && !deep1Actions.contains(sid)) {
            deep1Actions.add(sid)
        } else if (action == NtuAction.DEEP2 && !deep2Actions.contains(sid)) {
            deep2Actions.add(sid)
        } else if (action == NtuAction.DEEP3 && !deep3Actions.contains(sid)) {
            deep3Actions.add(sid)
        } else if (action == NtuAction.DEEP4 && !deep4Actions.contains(sid)) {
            deep4Actions.add(sid)
        } else if (action == NtuAction.SHOW && !rightActions.contains(sid)) {
            rightActions.add(sid)
        } else if (action == NtuAction.CLICK && !leftActions.contains(sid)) {
            leftActions.add(sid)
        } else {
            return false
        }
        return true
    }

    /** Returns false if this sid was already recorded for the given deduplicated listen action. */
    private fun markListenAction(sid: String, action: NtuAction): Boolean {
        // Only the eight listen funnel actions are deduplicated here; all others return true.
        if (action != NtuAction.LISTEN_CLICK && action != NtuAction.LISTEN_SHOW && action != NtuAction.LISTEN_BEGIN && action != NtuAction.LISTEN_DEEP && action != NtuAction.LISTEN_DEEP1 &&
            action != NtuAction.LISTEN_DEEP2 && action != NtuAction.LISTEN_DEEP3 && action != NtuAction.LISTEN_DEEP4
        ) return true
        // Same rule as the reading list: the first time a sid is seen for an action it is added
        // and passes, and any repeat falls to the final else.
        if (action == NtuAction.LISTEN_BEGIN && !listenBeginActions.contains(sid)) {
            listenBeginActions.add(sid)
        } else if (action == NtuAction.LISTEN_DEEP && !listenDeepActions.contains(sid)) {
            listenDeepActions.add(sid)
        } else if (action == NtuAction.LISTEN_DEEP1 && !listenDeep1Actions.contains(sid)) {
            listenDeep1Actions.add(sid)
        } else if (action == NtuAction.LISTEN_DEEP2 && !listenDeep2Actions.contains(sid)) {
            listenDeep2Actions.add(sid)
        } else if (action == NtuAction.LISTEN_DEEP3 && !listenDeep3Actions.contains(sid)) {
            listenDeep3Actions.add(sid)
        } else if (action == NtuAction.LISTEN_DEEP4 && !listenDeep4Actions.contains(sid)) {
            listenDeep4Actions.add(sid)
        } else if (action == NtuAction.LISTEN_SHOW && !listenRightActions.contains(sid)) {
            listenRightActions.add(sid)
        } else if (action == NtuAction.LISTEN_CLICK && !listenLeftActions.contains(sid)) {
            listenLeftActions.add(sid)
        } else {
            return false
        }
        return true
    }

    /**
     * Opens a listening chapter and takes both start readings used by reportListenChapter; unlike
     * startReadChapter it leaves the page and character totals as they are.
     */
    fun startListenChapter(bookId: Long, chapterIndex: Int, ntu: NtuModel) {
        this.listenChapterBookId = bookId
        this.listenChapter = chapterIndex
        this.currentListenChapter = chapterIndex
        this.currentModel = ntu
        this.chapterListenAction = SystemClock.elapsedRealtime()
        this.listenStartTime = config.getTimestamp()
    }
}
