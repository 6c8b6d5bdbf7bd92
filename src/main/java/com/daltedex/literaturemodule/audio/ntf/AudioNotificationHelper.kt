/*
 * Builds and posts the audio playback notification, which has a collapsed and an expanded custom
 * layout showing the book title, the chapter title, a play/pause button and a close button.
 * Callers push state through update, which stores the book, the chapter and the playing flag,
 * rebuilds the notification and posts it. showForeground then reuses that last-built notification
 * to put a service in the foreground, and cancel takes the notification down and drops the cached
 * objects. Every PendingIntent carries the current book id, chapter id and playing flag, which
 * AudioNotifyReceiver or AudioNotifyMiddleActivity reads back.
 */
package com.daltedex.literaturemodule.audio.ntf

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.AudioManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.permission.NotificationPermission

class AudioNotificationHelper(private val mContext: Context) {
    /**
     * State from the last update. The builders and intent helpers read these fields rather than
     * parameters, so they must be set before any build.
     */
    private var book: Book? = null
    private var chapter: Chapter? = null
    private var playing: Boolean = false
    /**
     * Cached layouts. They are cleared before each build and in cancel.
     */
    private var compactViews: RemoteViews? = null
    private var bigViews: RemoteViews? = null
    /**
     * The last notification built, which showForeground posts again.
     */
    private var notification: Notification? = null

    /**
     * The fields are assigned before showNotification because every builder below reads them.
     */
    fun update(book: Book?, chapter: Chapter?, playing: Boolean) {
        this.book = book
        this.chapter = chapter
        this.playing = playing
        showNotification()
    }

    /**
     * stopForeground(true) removes the notification tied to the service. The explicit cancel also
     * covers a null service and a notification posted without a foreground service.
     */
    fun cancel(service: Service?) {
        service?.stopForeground(true)
        val manager =
            mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFY_ID)
        compactViews = null
        bigViews = null
        notification = null
    }

    /**
     * This uses the notification from the most recent update, so update must run first. On O and
     * later, the channel is created and the service is promoted with the same NOTIFY_ID, so the
     * notify below replaces that notification rather than adding a second one.
     */
    fun showForeground(service: Service?) {
        val manager =
            mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(createChannel())
            service?.startForeground(NOTIFY_ID, notification)
        }
        manager.notify(NOTIFY_ID, notification)

    }

    private fun showNotification() {
        val manager =
            mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the user's settings for it, so
            // calling this on every show does not reset them.
            manager.createNotificationChannel(createChannel())
        }
        // The event records notification permission as 1 or 0, and a missing book or chapter id is
        // sent as 0.
        val enable = if (NotificationPermission.isNotificationEnabled(mContext)) 1 else 0
        EventReporter.reportPath(
            "listen_notify_show",
            mapOf( "bookid" to (book?.bookId ?: 0L), "chapterId" to (chapter?.chapterId ?: 0L),
                "is_play" to playing, "enable" to enable)
        )
        manager.notify(NOTIFY_ID, notification)
    }


    //流程:
    // 1. 构建两个Remote views. 一个是展开的, 一个是折叠的
    // 2. 点击通知可以重开书籍, 播放/暂停和关闭通知通过广播实现
    // 3. flags

    private fun buildNotification(): Notification {
        // Both branches use ENTER_REQUEST_CODE and ACTION_AUDIO_ENTER. AudioManager only decides
        // whether a tap opens the book through the middle activity or through the receiver.
        val bookPendingIntent = if(AudioManager.shouldEnterByActivity()) getActivityIntent(ENTER_REQUEST_CODE,
            ACTION_AUDIO_ENTER) else getBroadcastIntent(ENTER_REQUEST_CODE, ACTION_AUDIO_ENTER)

        // Clearing the cached views makes both builders create fresh RemoteViews, so no bindings
        // from a previous build carry over.
        this.compactViews = null
        this.bigViews = null
        val compactViews = buildCompactRemoteViews()
        val bigViews = buildBigRemoteViews()
        notification = NotificationCompat.Builder(mContext,
            AUDIO_CHANNEL_ID)
            .setGroup(AUDIO_GROUP_ID)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setTicker("Now Playing")
            .setSmallIcon(R.mipmap.ic_launcher_novel)
            .setContentIntent(bookPendingIntent)
            .setCustomBigContentView(bigViews)
            .setCustomContentView(compactViews)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .build().apply {
                // Plain assignment replaces every flag the builder set, leaving exactly ongoing,
                // no-clear and only-alert-once, so the user cannot swipe the notification away.
                this.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR or
                    Notification.FLAG_ONLY_ALERT_ONCE
            }

        return notification!!
    }

    private fun buildCompactRemoteViews(): RemoteViews? {
        // The views are created anew for each build. Each build sets the text, icon and click
        // targets, so the layout must keep ntfBook, ntfChapter, ntfAction and ntfClose.
        if (compactViews == null) {
            compactViews =
                RemoteViews(mContext.packageName, R.layout.layout_audio_notification)
        }
        return compactViews?.let {
            it.setTextViewText(R.id.ntfBook, book?.bookTitle)
            it.setTextViewText(R.id.ntfChapter, chapter?.title)
            // While playing, the button shows the pause icon and its intent carries EXTRA_PLAYING
            // true, so the receiver pauses. When not playing, it shows play and the receiver
            // resumes.
            val iconId = if (playing)  R.drawable.audio_notify_puase else R.drawable.audio_notify_play
            it.setImageViewResource(R.id.ntfAction,iconId)
            // Both layouts use the same request code and action here, so they share one
            // PendingIntent, and its extras are refreshed on each rebuild.
            val actionIntent = getBroadcastIntent(
                ACTION_REQUEST_CODE,
                ACTION_AUDIO_ACTION
            )
            it.setOnClickPendingIntent(R.id.ntfAction, actionIntent)
            val action2Intent = getBroadcastIntent(
                CLOSE_REQUEST_CODE,
                ACTION_AUDIO_CLOSE
            )
            it.setOnClickPendingIntent(R.id.ntfClose, action2Intent)
            it
        }
    }

    private fun buildBigRemoteViews(): RemoteViews? {
        if (bigViews == null) {
            bigViews =
                RemoteViews(mContext.packageName, R.layout.layout_audio_notification_big)
        }
        return bigViews?.let {
            it.setTextViewText(R.id.ntfBook, book?.bookTitle)
            it.setTextViewText(R.id.ntfChapter, chapter?.title)
            // These are the same bindings as the compact view, so a tap acts the same in either
            // layout.
            val iconId = if (playing)  R.drawable.audio_notify_puase else R.drawable.audio_notify_play
            it.setImageViewResource(R.id.ntfAction,iconId)

            val actionIntent = getBroadcastIntent(
                ACTION_REQUEST_CODE,
                ACTION_AUDIO_ACTION
            )
            it.setOnClickPendingIntent(R.id.ntfAction, actionIntent)
            val action2Intent = getBroadcastIntent(
                CLOSE_REQUEST_CODE,
                ACTION_AUDIO_CLOSE
            )
            it.setOnClickPendingIntent(R.id.ntfClose, action2Intent)

            it
        }
    }

    /**
     * The intent targets AudioNotifyMiddleActivity and uses the receiver's extra keys, which the
     * activity reads back.
     */
    private fun getActivityIntent(requestCode: Int, action: String): PendingIntent {
        val intent = Intent(mContext, AudioNotifyMiddleActivity::class.java)
        intent.setPackage(mContext.packageName)
        intent.action = action
        intent.putExtra(
            AudioNotifyReceiver.EXTRA_BOOK_ID,
            book?.bookId
        )
        // The chapter id is sent as an Int, so readers must use getIntExtra.
        intent.putExtra(
            AudioNotifyReceiver.EXTRA_CHAPTER_ID,
            chapter?.chapterId?.toInt() ?: 0
        )
        intent.putExtra(
            AudioNotifyReceiver.EXTRA_PLAYING,
            playing
        )
        return PendingIntent.getActivity(
            mContext,
            requestCode,
            intent,
            getPendingIntentFlags()
        )
    }

    /**
     * Android matches PendingIntents by request code, action and component, not by extras.
     * FLAG_UPDATE_CURRENT therefore rewrites the extras of the existing one on each rebuild, and
     * FLAG_IMMUTABLE keeps them as built.
     */
    private fun getPendingIntentFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_UPDATE_CURRENT
        }
    }

    /**
     * This is an explicit intent to AudioNotifyReceiver. Request codes 4001 to 4003, together with
     * the distinct actions, keep enter, play/pause and close as separate PendingIntents.
     */
    private fun getBroadcastIntent(requestCode: Int, action: String): PendingIntent {
        val intent = Intent(mContext, AudioNotifyReceiver::class.java)
        intent.setPackage(mContext.packageName)
        intent.action = action
        intent.putExtra(
            AudioNotifyReceiver.EXTRA_BOOK_ID,
            book?.bookId
        )
        intent.putExtra(
            AudioNotifyReceiver.EXTRA_CHAPTER_ID,
            chapter?.chapterId?.toInt() ?: 0
        )
        intent.putExtra(
            AudioNotifyReceiver.EXTRA_PLAYING,
            playing
        )
        return PendingIntent.getBroadcast(
            mContext,
            requestCode,
            intent,
            getPendingIntentFlags()
        )
    }

    @TargetApi(26)
    private fun createChannel(): NotificationChannel {
        // Lights, vibration, badge and sound are turned off, so repeated posts on each play/pause
        // make no sound, light or vibration.
        val notificationChannel = NotificationChannel(
            AUDIO_CHANNEL_ID,
            "audio_notification",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationChannel.enableLights(false)
        notificationChannel.enableVibration(false)
        notificationChannel.setShowBadge(false)
        notificationChannel.setSound(null, null)
        return notificationChannel
    }

    companion object {
        /**
         * These hold the same strings as AudioNotifyReceiver's constants, which the receiver
         * matches against.
         */
        const val ACTION_AUDIO_ENTER = "com.hifiction.novel.android.receiver.ACTION_AUDIO_ENTER"
        const val ACTION_AUDIO_ACTION = "com.hifiction.novel.android.receiver.ACTION_AUDIO_ACTION"
        const val ACTION_AUDIO_CLOSE = "com.hifiction.novel.android.receiver.ACTION_AUDIO_CLOSE"
        const val EXTRA_BOOK_ID = "extra_book_id"
        const val EXTRA_CHAPTER_ID = "extra_chapter_id"
        const val EXTRA_PLAYING = "extra_playing"
        const val AUDIO_CHANNEL_ID = "audio_channel"
        const val AUDIO_GROUP_ID = "com.daltedex.literaturemodule.audio"
        const val ENTER_REQUEST_CODE = 4001
        const val ACTION_REQUEST_CODE = 4002
        const val CLOSE_REQUEST_CODE = 4003
        /**
         * notify, cancel and startForeground all use this id, so all three act on the same
         * notification.
         */
        const val NOTIFY_ID = 4096
    }
}
