/*
 * Keeps a persistent notification that cannot be swiped away, showing the last book read and its
 * chapter, and opens that book when tapped. fetchNotification builds the notification and hands it
 * to a callback without posting it. refreshNotification posts it under a fixed id and reports a
 * show event. Both skip all work when RomChecker flags the device or notifications are disabled.
 * Data comes from ContinueReadingHelper through loadNovelData, falls back to default data, and
 * buildOngoingNotification renders it into a RemoteViews layout. The two entry points share one
 * CompositeDisposable, so starting either one cancels a load the other still has running.
 */
package com.daltedex.literaturemodule.push.ongoing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuModelBuilder
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.pref.PrefUtil
import com.daltedex.library.app.AppMaster
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.NotificationPermissionUtils
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.utils.NotificationConfig
import com.daltedex.literaturemodule.utils.Ntu
import com.daltedex.literaturemodule.utils.RomChecker
import com.daltedex.literaturemodule.webview.BookEntranceTransferBean
import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.LinkedHashMap

object OngoingNotificationManager {
    /**
     * Holds the single load in flight. It is cleared before each new subscription, so results from
     * an older request never reach a callback after a newer request has started.
     */
    private val disposables = CompositeDisposable()

    private fun loadNovelData(): Observable<NovelDataForOngoing> {
        // Maps the last reading record to display data with hasRead set to true. Any upstream
        // error, including a null record failing the !! assertion, becomes
        // NovelDataForOngoing.getDefaultData(), so subscribers get an item instead of an error
        // from this stream.
        return ContinueReadingHelper.buildLastRecordObservable()
                .flatMap { bookRead ->
                    Observable.just(
                        NovelDataForOngoing(
                            bookRead!!.bookId,
                            bookRead.readChapterId,
                            bookRead.bookTitle,
                            bookRead.readChapterName,
                            true
                        )
                    )
                }
                .onErrorReturn {
                    NovelDataForOngoing.getDefaultData()
                }
    }

    /**
     * Delivers null when the device is flagged, when notifications are off, or when the stream
     * errors. Otherwise it delivers a built notification that has not been posted. If the app
     * context is null at delivery time, the callback is never invoked.
     */
    fun fetchNotification(callBack: (Notification?) -> Unit) {
        if (RomChecker.isHuaweiOrHonor()) {
            callBack(null)
            return
        }
        if (!NotificationPermissionUtils
                .isNotificationEnabled(AppMaster.getInstance().mainAppContext)
        ) {
            callBack(null)
            return
        }
        disposables.clear()
        // Without the has_book_read_record flag, no record lookup happens and the default data is
        // used at once.
        val observable = if (PrefUtil.getKeyBoolean("has_book_read_record", false)) {
            loadNovelData()
        } else Observable.just(NovelDataForOngoing.getDefaultData())
        val disposable = observable.compose(LifecycleTransformers.ioMainTransformer()).subscribe(
            {
                val ctx = AppMaster.getInstance().mainAppContext
                if (ctx != null) {
                    callBack(buildOngoingNotification(ctx, it, false))
                }
            },
            {
                callBack(null)
            })
        disposables.add(disposable)
    }

    /**
     * Posts the notification. Only when hasRead is true does it also report a path event with the
     * book id and the login state, given as the strings "true" or "false".
     */
    private fun showAndReport(context: Context, ongoing: NovelDataForOngoing) {
        buildOngoingNotification(context, ongoing, true)
        if (ongoing.hasRead) {
            EventReporter.reportPath(
                "path_set_notification_show", mutableMapOf(
                    "read_status" to "read",
                    "bookid" to ongoing.bookId,
                    "login" to if (Account2.isLoggedIn()) "true" else "false"
                )
            )
        }
    }

    /**
     * Unlike fetchNotification, this returns silently in every skip case and also does nothing
     * while the has_book_read_record flag is unset. Errors from the subscription are ignored.
     */
    fun refreshNotification() {
        if (RomChecker.isHuaweiOrHonor()) {
            return
        }
        if (!NotificationPermissionUtils
                .isNotificationEnabled(AppMaster.getInstance().mainAppContext)
        ) {
            return
        }
        if (!PrefUtil.getKeyBoolean("has_book_read_record", false))
            return
        disposables.clear()
        val disposable = loadNovelData()
            .compose(LifecycleTransformers.ioMainTransformer()).subscribe(
                {
                    AppMaster.getInstance().mainAppContext?.let { ctx ->
                        showAndReport(ctx, it)
                    }
                },
                {

                })
        disposables.add(disposable)
    }

    /**
     * Fills the custom layout with the book and chapter titles and a tap target. It posts only
     * when showNotification is true, and always under id 10000, so each post replaces the previous
     * one instead of adding another.
     */
    private fun buildOngoingNotification(
        context: Context,
        ongoing: NovelDataForOngoing,
        showNotification: Boolean
    ): Notification {
        val remoteViews = RemoteViews(
            context.packageName,
            R.layout._a_view_notification_ongoing
        )
        remoteViews.setTextViewText(R.id._a_ongoingTitle, ongoing.bookTitle)
        remoteViews.setTextViewText(R.id._a_ongoingChapter, ongoing.chapterTitle)
        remoteViews.setOnClickPendingIntent(
            R.id._a_ongoingBook,
            buildPendingIntent(context, ongoing)
        )
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = createNotification(context, remoteViews, manager)
        if (showNotification) {
            manager.notify(10000, notification)
        }
        return notification
    }

    private fun createNotification(
        context: Context,
        remoteViews: RemoteViews,
        manager: NotificationManager
    ): Notification {
        // Gathers settings in a NotificationConfig, then copies them onto a platform builder.
        // Fields never set here, such as largeIcon, contentIntent, deleteIntent and style, are
        // read with whatever values NotificationConfig starts with.
        val config = NotificationConfig()
        config.ongoing = true
        config.contentTitle = "JoyLit"
        config.contentText = "JoyLit"
        config.ticker = "JoyLit"
        config.remoteView = remoteViews
        config.sound = true
        config.smallIcon = R.mipmap.ic_noti_novel
        config.whenTime = System.currentTimeMillis()
        config.autoCancel = false
        config.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        config.channelId = "on_going"
        config.channelName = "On Going"
        val notification: Notification
        // API 26 and later require a channel. createNotificationChannel runs on every build, and
        // re-creating an existing channel id does not reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(config.channelId, config.channelName, NotificationManager.IMPORTANCE_DEFAULT)
            channel.enableVibration(config.vibrate)
            if (!config.sound) {
                channel.setSound(null, null)
            }

            manager.createNotificationChannel(channel)
            val builder = Notification.Builder(context, config.channelId)
            builder.setTicker(config.ticker).setContentTitle(config.contentTitle)
                .setContentText(config.contentText).setOngoing(config.ongoing)
                .setAutoCancel(config.autoCancel)
            val largeIcon = config.largeIcon
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon)
            }

            val smallIcon = config.smallIcon
            if (smallIcon > 0) {
                builder.setSmallIcon(smallIcon)
            } else {
                builder.setSmallIcon(R.mipmap.ic_noti_novel)
            }

            val contentIntent = config.contentIntent
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent)
            }

            val deleteIntent = config.deleteIntent
            if (deleteIntent != null) {
                builder.setDeleteIntent(deleteIntent)
            }

            val remoteView = config.remoteView
            if (remoteView != null) {
                builder.setCustomContentView(remoteView)
                // The same RemoteViews serves as both the collapsed and the expanded view, so
                // expanding the notification shows identical content.
                builder.setCustomBigContentView(config.remoteView)
            }

            val whenTime = config.whenTime
            if (whenTime > 0L) {
                builder.setWhen(whenTime)
            }

            val style = config.style
            if (style != null) {
                builder.setStyle(style)
            }

            notification = builder.build()
        } else {
            // Before API 26 there is no channel, so sound and vibration are set on each
            // notification through the defaults bit mask. Because sound is true here, defaults
            // always includes DEFAULT_SOUND.
            var builder = NotificationCompat.Builder(context).setTicker(config.ticker)
                .setContentTitle(config.contentTitle).setContentText(config.contentText)
                .setOngoing(config.ongoing)
                .setAutoCancel(config.autoCancel)
            var defaults = 0
            if (config.vibrate) {
                defaults = defaults or (Notification.DEFAULT_VIBRATE or Notification.DEFAULT_SOUND)
            }
            if (config.sound) {
                defaults = defaults or Notification.DEFAULT_SOUND
            }
            builder = builder.setDefaults(defaults)
            val largeIcon = config.largeIcon
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon)
            }
            val smallIcon = config.smallIcon
            if (smallIcon > 0) {
                builder.setSmallIcon(smallIcon)
            } else {
                builder.setSmallIcon(R.mipmap.ic_noti_novel)
            }
            val contentIntent = config.contentIntent
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent)
            }
            val deleteIntent = config.deleteIntent
            if (deleteIntent != null) {
                builder.setDeleteIntent(deleteIntent)
            }
            val remoteView = config.remoteView
            if (remoteView != null) {
                builder.setCustomContentView(remoteView)
            }
            val whenTime = config.whenTime
            if (whenTime > 0L) {
                builder.setWhen(whenTime)
            }
            // The platform style decides whether compatStyle is applied to the compat builder.
            if (config.style != null) {
                builder.setStyle(config.compatStyle)
            }
            notification = builder.build()
        }
        // Overwrites the built flags outright. FLAG_ONGOING_EVENT (2) or FLAG_NO_CLEAR (32) gives
        // 34, so the notification stays ongoing and survives a clear-all.
        val flags = config.flags
        if (flags > 0) notification.flags = flags
        return notification
    }

    // Deep link that opens either the last read book or the shelf
    private fun buildPendingIntent(context: Context, ongoing: NovelDataForOngoing): PendingIntent {
        // Builds a tracking model from the widget entrance and layout codes at index 1. The same
        // model is logged, embedded in the entrance JSON and appended to the URI.
        val ntu = Ntu.buildNtuCode(Ntu.Entrance.NOVEL_WIDGET, Ntu.Layout.WIDGET, 1)
        val modelBuilder = NtuModelBuilder.createFromQuery(ntu)
        modelBuilder.withIndex(1)
        val model = modelBuilder.build()
        // A SHOW action is recorded only for a real book. It is recorded whenever the intent is
        // built, which happens on every build whether or not the notification is posted.
        if (ongoing.hasRead) {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, ongoing.bookId, model)
        }
        val entranceData = BookEntranceTransferBean(
            ongoing.bookId,
            ongoing.bookTitle,
            model.ntu, model.sid, model.isCrs, model.nid
        )
        entranceData.from = "notification"
        val entranceJson = Gson().toJson(entranceData)
        val uriBuilder = StringBuilder("usage_sample://host.example")
        // LinkedHashMap keeps insertion order, so extra serialises as {"type":"read","kind":"1"}
        // or {"type":"shelf","kind":"1"}.
        val extra = LinkedHashMap<String, String>()
        if (ongoing.hasRead) {
            uriBuilder.append(
                "?params=literature://entranceBookRead"
            ).append(
                "?result=${entranceJson}"
            )
            extra["type"] = "read"
            extra["kind"] = "1"
        } else {
            uriBuilder.append(
                "?params=literature://entranceShelf"
            )
            extra["type"] = "shelf"
            extra["kind"] = "1"
        }
        uriBuilder.append("&ntuModel=" + Gson().toJson(model))
            .append("&source=source_appwidget")
            .append("&extra=" + Gson().toJson(extra))
        // setPackage limits resolution to this app's own activities. NEW_TASK is needed because
        // the intent starts an activity from outside an activity context.
        val schemeIntent = Intent(Intent.ACTION_VIEW).apply {
            setPackage(context.packageName)
            data = Uri.parse(uriBuilder.toString())
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The fixed request code 292 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
        // updates its extras. FLAG_IMMUTABLE is added above API 30, where a mutability flag must
        // be given.
        return PendingIntent.getActivity(
            context,
            292,
            schemeIntent,
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
