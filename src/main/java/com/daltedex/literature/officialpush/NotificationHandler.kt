/*
 * Turns notification taps into in-app navigation. Official pushes carry a PushMeta JSON string and
 * an action URL: they are reported as clicks, book-entry URLs are rewritten with the push id and a
 * push NTU code, a reading click is recorded, and the URL is passed to WebUrlParser.dispatchUrl.
 * Local pushes have no PushMeta: their book-entry URLs are rewritten without push ids, a path
 * event is reported, and the result is dispatched the same way. Both paths dispatch with the
 * application context from AppMaster.
 */
package com.daltedex.literature.officialpush

import android.content.Intent
import android.text.TextUtils
import com.valtarel.tracker.tracer.TracerFacade
import com.valtarel.tracker.tracer.Tracer
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.app.AppMaster
import com.daltedex.library.bean.BookListIDBean
import com.daltedex.library.core.AppConstants.WEBVIEW_ACTION
import com.daltedex.literaturemodule.utils.Ntu
import com.daltedex.literaturemodule.webview.WebUrlParser
import com.daltedex.literaturemodule.webview.WebViewActionRouter
import com.google.gson.Gson
import com.fenreto.s.PushMeta
import com.fenreto.e.ActStatus
import com.dorvitec.business.wwkk
import org.json.JSONObject

/**
Desc: 官方推送处理
 */
class NotificationHandler {
    /**
     * Used only to parse PushMeta; the URL rewrites create their own Gson instances.
     */
    private val gson = Gson()

    // 获取官方推送的数据
    fun handleOfficialPush(intent: Intent) {
        val bundle = intent.getBundleExtra("officialPush")
        val actionUrl = bundle?.getString("actionUrl")
        val analyzeInfo = bundle?.getString("analyzeInfo")
        // A missing bundle or analyzeInfo gives a null string, which Gson turns into null, and
        // malformed JSON is caught; either way the method returns before reporting or navigating.
        val pushMeta = try {
            gson.fromJson(analyzeInfo, PushMeta::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return
        wwkk.pushTracker().report(ActStatus.CLICK, ActStatus.Info.CLICK_OPEN_URL, pushMeta)
        dispatchPushUrl(actionUrl, pushMeta)
    }

    /**
     * Reads the "localPush" bundle; a missing bundle leaves every value null, and dispatch still
     * goes ahead with an empty URL.
     */
    fun handleLocalPush(intent: Intent) {
        val bundle = intent.getBundleExtra("localPush")
        val actionUrl = bundle?.getString("actionUrl")
        val recordType = bundle?.getString("recordType")
        val recordPathNotify = bundle?.getString("recordPathNotify")
        val recordTypeNotify = bundle?.getString("recordTypeNotify")
        val recordContentNotify = bundle?.getString("recordContentNotify")
        dispatchLocalPush(actionUrl, recordType, recordPathNotify)
    }

    private fun resolveLocalPushUrl(url: String, type: String?, recordPath: String?): String {
        var url = url
        val action = WebViewActionRouter.parseAction(url)
        if (action == WEBVIEW_ACTION.ENTRANCE_BOOK_DETAIL
            || action == WEBVIEW_ACTION.ENTRANCE_BOOK_READ
        ) {
            val bean = WebUrlParser.parseBookEntranceTransfer(url)
            if (bean != null) {
                if (action == WEBVIEW_ACTION.ENTRANCE_BOOK_DETAIL) {
                    url = "literature://entranceBookDetail?result=" + Gson().toJson(bean)
                } else if (action == WEBVIEW_ACTION.ENTRANCE_BOOK_READ) {
                    url = "literature://entranceBookRead?result=" + Gson().toJson(bean)
                }

                val map = LinkedHashMap<String, Any>()
                val jsonObject = JSONObject()
                var mType = type

                if (mType == null) {
                    mType = ""
                }

                try {
                    map["type"] = mType
                    jsonObject.put("type", type ?: "")
                    map["bookid"] = bean.bookId
                    jsonObject.put("bookid", bean.bookId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The event name is either the fixed "new_local_noti_click" or the record path
                // with "click" appended, so a path of "daily_" yields "daily_click".
                if (TextUtils.isEmpty(recordPath)) {
                    EventReporter.reportPath("new_local_noti_click", map)
                } else {
                    EventReporter.reportPath("${recordPath}click", map)
                }
            }
        }

        if (Tracer.isInitialized()) {
            TracerFacade.logMessage(type ?: "")
        }
        return url
    }

    /**
     * A null URL becomes an empty string before parsing, so a missing URL still reaches
     * dispatchUrl.
     */
    private fun dispatchLocalPush(url: String?, type: String?, recordPath: String?) {

        var processedUrl = resolveLocalPushUrl(url ?: "", type, recordPath)

        WebUrlParser.dispatchUrl(
            AppMaster.getInstance().context,
            processedUrl
        )
    }

    /**
     * Records a CLICK reading action for push-opened book links; the two branches differ only in
     * route (DETAIL or READER), and other actions record nothing. An entrance that does not parse
     * gives book id 0.
     */
    private fun recordNtuClick(url: String?, pushMeta: PushMeta) {
        when (WebViewActionRouter.parseAction(url ?: "")) {
            WEBVIEW_ACTION.ENTRANCE_BOOK_DETAIL -> {
                val bookEntranceTransfer =
                    WebUrlParser.parseBookEntranceTransfer(url ?: "")
                val bookId = bookEntranceTransfer?.bookId ?: 0L
                val ntuModelBuilder = NtuModelBuilder.factory.create(NtuEntrance.PUSH, NtuLayout.NONE)
                ntuModelBuilder.withIndex(0)
                ntuModelBuilder.withPushId(pushMeta.pushId)
                ntuModelBuilder.withReadFlag()
                ntuModelBuilder.withRoute(NtuRoute.DETAIL.value)
                val ntuModel = ntuModelBuilder.build()
                ReadingRecorder.recordReadAction(NtuAction.CLICK, bookId, ntuModel)
            }

            WEBVIEW_ACTION.ENTRANCE_BOOK_READ -> {
                val bookEntranceTransfer =
                    WebUrlParser.parseBookEntranceTransfer(url ?: "")
                val bookId = bookEntranceTransfer?.bookId ?: 0L
                val ntuModelBuilder = NtuModelBuilder.factory.create(NtuEntrance.PUSH, NtuLayout.NONE)
                ntuModelBuilder.withIndex(0)
                ntuModelBuilder.withPushId(pushMeta.pushId)
                ntuModelBuilder.withReadFlag()
                ntuModelBuilder.withRoute(NtuRoute.READER.value)
                val ntuModel = ntuModelBuilder.build()
                ReadingRecorder.recordReadAction(NtuAction.CLICK, bookId, ntuModel)
            }

            else -> {}
        }
    }

    /**
     * recordNtuClick gets the original URL, not the rewritten one, so it parses the entrance data
     * as it was before the push ids were added. A null pushId is passed to the rewrite as an empty
     * string.
     */
    fun dispatchPushUrl(url: String?, info: PushMeta) {
        var providedUrl = appendPushNid(url ?: "", info.pushId ?: "")
        recordNtuClick(url, info)
        WebUrlParser.dispatchUrl(
            AppMaster.getInstance().context,
            providedUrl
        )
    }

    private fun appendPushNid(url: String, nid: String): String {
        var processedUrl = url
        val action = WebViewActionRouter.parseAction(url)
        if (action == WEBVIEW_ACTION.ENTRANCE_BOOK_DETAIL
            || action == WEBVIEW_ACTION.ENTRANCE_BOOK_READ
        ) {
            val bean = WebUrlParser.parseBookEntranceTransfer(processedUrl)
            if (bean != null) {
                bean.isCrs = 1
            }
            if (bean != null) {
                bean.nid = nid
            }
            if (bean != null) {
                bean.sid = nid
            }
            if (bean != null) {
                bean.ntu = Ntu.buildNtuCode(Ntu.Entrance.PUSH, Ntu.Layout.NONE, 0)
            }

            if (bean != null) when (action) {
                WEBVIEW_ACTION.ENTRANCE_BOOK_DETAIL -> {
                    processedUrl = "literature://entranceBookDetail?result=" + Gson().toJson(bean)
                }

                WEBVIEW_ACTION.ENTRANCE_BOOK_READ -> {
                    processedUrl = "literature://entranceBookRead?result=" + Gson().toJson(bean)
                }

                else -> {

                }
            }

        } else if (action == WEBVIEW_ACTION.ENTRANCE_BOOK_LIST_DETAIL) {
            val bean: BookListIDBean? = WebUrlParser.parseBookListId(processedUrl)
            if (bean != null) {
                bean.isCrs = 1
            }
            if (bean != null) {
                bean.nid = nid
            }
            processedUrl = "literature://entranceBookListDetail?result=" + Gson().toJson(bean)
        }

        return processedUrl
    }

}
