/*
 * Builds system notifications from FCM messages and acts on link extras found on an intent.
 * showNotification copies the message data into the app's launch intent as extras, wraps that
 * intent in a one-shot PendingIntent and posts it. handleIntent reads the url, play, view and
 * deep_link extras and sends each one to its opener. The object keeps state shared across calls:
 * the notification ids already used, the resolved small-icon resource and the last downloaded
 * bitmaps.
 */
package com.dorvitec.business.func.firebase.push

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.app.NotificationManager
import android.app.PendingIntent
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import com.dorvitec.business.wwkk
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.func.firebase.dynamiclink.DeepLinkRouter
import com.dorvitec.business.utils.MarketLauncher
import com.dorvitec.business.utils.NotificationChannelHelper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

object NotificationHelper {
    @JvmField
    val instance: NotificationHelper = this

    private val tag = NotificationHelper::class.java.simpleName
    const val tokenKey = "firebase_token"
    private const val urlKey = "url"
    private const val viewKey = "view"
    private const val deepLinkKey = "deep_link"
    private const val notShowAliveKey = "not_show_alive"
    private const val largeImageKey = "large_image"
    private const val largeIconKey = "large_icon"
    private const val playKey = "play"

    private var bigPicture: Bitmap? = null;
    private var largeIcon: Bitmap? = null;
    private var iconRes = 0;

    private val usedIds = ArrayList<Int>();

    /**
     * The first call returns 0 because the list starts empty. Later calls keep drawing random
     * values from 0 to 9999 until one not yet in usedIds comes up. The id serves as both the
     * notify id and the PendingIntent request code, so earlier notifications keep their own
     * intents.
     */
    private fun nextNotificationId(): Int {
        val rand = Random();
        var id = 0;
        while (usedIds.contains(id)) {
            id = rand.nextInt(10000);
        }
        usedIds.add(id);
        return id;
    }

    private fun tryOpenViewUrls(activity: Context, viewUrls: String): Boolean {
        // Entries are separated by three commas, and trailing empty entries are dropped. For
        // example, a,,,b gives a as the first URL and b as the fallback.
        val splitViewUrls = viewUrls.split(",,,".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray();

        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(splitViewUrls[0])
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            activity.startActivity(i)
        } catch (e: Exception) {
            // With only one entry, the fallback attempt retries the same URL. False is returned
            // only when both attempts throw.
            if (splitViewUrls.size > 1) {
                i.data = Uri.parse(splitViewUrls[1])
            }

            try {
                activity.startActivity(i)

            } catch (e1: Exception) {
                e1.printStackTrace()
                e.printStackTrace()
                return false
            }

        }

        return true
    }

    /**
     * Each key is read and removed inside its own try, so a bad value for one key leaves the
     * others readable. The four actions run independently in the order url, play, view, deep link.
     * The result is true when any of them reports success, and an intent without extras returns
     * false.
     */
    fun handleIntent(context: Context, intent: Intent?): Boolean {
        if (intent == null) {
            return false;
        }

        wwkk.log("handle intent ")
        val bundle =
            intent.extras ?: return false;

        var url: String? = ""
        try {
            url = bundle.getString(urlKey)
            bundle.remove(urlKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        var playUrl: String? = ""
        try {
            playUrl = bundle.getString(playKey)
            bundle.remove(playKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var viewUrls: String? = ""
        try {
            viewUrls = bundle.getString(viewKey)
            bundle.remove(viewKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var deepLink: String? = ""
        try {
            deepLink = bundle.getString(deepLinkKey)
            bundle.remove(deepLinkKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var handled = false

        if (!TextUtils.isEmpty(url)) {
            if (openUrl(url!!)) {
                handled = true
            }
        }

        if (!TextUtils.isEmpty(playUrl)) {
            if (tryLaunchAction(context, playUrl!!)) {
                handled = true
            }
        }

        if (!TextUtils.isEmpty(viewUrls)) {
            if (tryOpenViewUrls(context, viewUrls!!)) {
                handled = true
            }
        }

        if (!TextUtils.isEmpty(deepLink)) {
            if (openDeepLink(context, deepLink!!)) {
                handled = true
            }
        }

        try {
            // Analytics are flushed whatever the outcome, and any error from the flush is
            // swallowed so it cannot change the result.
            wwkk.analytics.flush()
        } catch (ignore: Throwable) {
        }

        return handled

    }

    private fun tryLaunchAction(context: Context, playUrl: String): Boolean {
        try {
            wwkk.analytics.logEvent(AnalyticsEvents.fpOpenPlay)
            MarketLauncher.openLink(context, playUrl)
            return true;
        } catch (e: Exception) {
        }
        return false;
    }

    /**
     * The result does not depend on whether urlOpener.openUrl throws. The exception is printed and
     * true is still returned.
     */
    private fun openUrl(url: String): Boolean {
        wwkk.log(tag, "open url" + url)
        try {
            wwkk.urlOpener.openUrl(url)
            wwkk.analytics.logEvent(AnalyticsEvents.fpShowUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    /**
     * Returns true for any deep_link value after handing the parsed URI to a new DeepLinkRouter.
     */
    private fun openDeepLink(context: Context, deeplink: String): Boolean {
        DeepLinkRouter().route(context, Uri.parse(deeplink))
        return true
    }

    /**
     * Builds and shows a notification for the given message.
     *
     * @param context Context
     * @param m       RemoteMessage object
     */
    fun showNotification(context: Context, remoteMessage: RemoteMessage?) {
        if (remoteMessage == null) {
            return;
        }
        wwkk.log(tag, "handleMessage")

        val map = remoteMessage.data
        // A non-empty not_show_alive value suppresses the notification and only logs the
        // interception.
        if (!TextUtils.isEmpty(map[notShowAliveKey])) {
            wwkk.analytics.logEvent(AnalyticsEvents.fpInterceptNoti)
            return
        }
        var activityIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName) ?: return

        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (map.size != 0) {
            // Every data pair becomes a string extra on the launch intent, including any url,
            // play, view or deep_link keys that handleIntent reads.
            for ((key, value) in map) {
                activityIntent.putExtra(key, value)
            }
        }

        val interceptorForIntent = wwkk.notificationHub.handler
        // A registered interceptor may substitute another intent. Without an interceptor, or with
        // a null result, the original intent is used.
        activityIntent = (interceptorForIntent?.interceptIntent(activityIntent) ?: activityIntent)

        val notificationId = nextNotificationId();
        // FLAG_ONE_SHOT lets the PendingIntent fire once, and FLAG_IMMUTABLE keeps the sender's
        // intent from being altered.
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId,
            activityIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val largeImageUrl = map[largeImageKey];
        val largeIconUrl = map[largeIconKey];
        var title: String? = null
        var message: String? = null
        val notification = remoteMessage.notification
        if (notification != null) {
            title = notification.title
            message = notification.body
        }


        // Only the notification payload's title and body are used. When both are empty nothing is
        // posted, although an id has already been taken from usedIds.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
            return;
        }
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        if (TextUtils.isEmpty(title)) {
            title = ""
        }

        if (TextUtils.isEmpty(message)) {
            message = ""
        }

        var color = -1

        try {
            val ai = wwkk.app.packageManager.getApplicationInfo(
                wwkk.app.packageName,
                PackageManager.GET_META_DATA
            )

            if (ai != null && ai.metaData != null) {
                // The icon is resolved only while iconRes is 0 and is then cached in the object.
                // The Firebase default-icon meta-data is tried first, then the application icon.
                if (iconRes == 0) {
                    iconRes = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon")
                    if (iconRes == 0) {
                        iconRes = ai.icon
                    }
                }
                // getInt gives 0 when the entry is missing, so color stays -1 only if there is no
                // meta-data or the lookup throws.
                color = ai.metaData.getInt("com.google.firebase.messaging.default_notification_color")

            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val notiBuilder = NotificationCompat.Builder(wwkk.app, NotificationChannelHelper.channelId)
        if (largeIconUrl != null) {
            // Bitmaps are downloaded synchronously on the calling thread. A failed download leaves
            // the builder without that element.
            largeIcon = loadBitmap(largeIconUrl);
            if (largeIcon != null) {
                notiBuilder.setLargeIcon(largeIcon)
            }
        }

        if (largeImageUrl != null) {
            bigPicture = loadBitmap(largeImageUrl);
            if (bigPicture != null) {
                notiBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bigPicture))
            }
        }
        if (color != -1) {
            try {
                // A value that is not a valid color resource id throws NotFoundException. It is
                // caught, so the notification is still posted without a color.
                notiBuilder.setColor(ContextCompat.getColor(context, color))
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }

        }

        val notificationBuilder = notiBuilder
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(contentIntent)
            .setSound(soundUri)
            .setSmallIcon(iconRes)
            .setAutoCancel(true)


        val notiInfo = notificationBuilder.build()

        wwkk.analytics.logCount(AnalyticsEvents.firebaseNotificationShowForeground, 1)
        val interceptor = wwkk.notificationHub.handler
        interceptor?.interceptData(map)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (notificationManager != null) {
            try {
                notificationManager.notify(notificationId, notiInfo)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        wwkk.analytics.flush()
    }


    /**
     * Opens an HTTP connection, decodes the response stream into a bitmap and disconnects in
     * finally. Any exception yields null, as does a stream that BitmapFactory cannot decode.
     */
    fun loadBitmap(imageUrl: String): Bitmap? {
        try {
            val url = URL(imageUrl)
            val myBitmap: Bitmap?
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.doInput = true
                connection.connect()
                myBitmap = connection.inputStream.use { inputStream ->
                    BitmapFactory.decodeStream(inputStream)
                }
                return myBitmap
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
