/*
 * Turns recommendation push messages into system notifications and handles their clicks.
 * handleMessage is the entry point. SHOW checks notification permission and then builds a
 * notification from the locale-matched part of the schema. It packs the action type, action URL,
 * serialized PushMeta and a generated id into the launch intent's extras. CLICK dispatches the
 * schema's action directly. When the app is opened from such a notification, processIntent reads
 * those extras back, cancels the notification and hands off to dispatchAction, which reports the
 * click and runs the matching OpaAction; a pool of used ids and a cached NotificationManagerCompat
 * are shared across calls.
 */
package com.dorvitec.business.func.opa

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.fenreto.d.A.AndroidConfig
import com.fenreto.d.A.AndroidCustomData
import com.fenreto.d.A.AndroidCustomData.Action
import com.fenreto.d.A.AndroidCustomData.Action.ActionType
import com.fenreto.d.A.AndroidNotification
import com.fenreto.d.A.RecommendAndroidPushSchemaV1
import com.fenreto.e.ActStatus
import com.fenreto.e.EdStatus
import com.fenreto.s.PushMeta
import com.dorvitec.business.func.firebase.push.NotificationHelper
import com.dorvitec.business.utils.JsonUtils
import com.dorvitec.business.utils.NotificationChannelHelper
import com.dorvitec.business.wwkk
import java.util.Locale
import java.util.Random

object WKBaseOpaHandler {
    /**
     * Exposes the singleton to Java callers as a static field.
     */
    @JvmField
    val instance: WKBaseOpaHandler = this

    private const val TAG = "WKBaseOpaHandler"
    /**
     * These extra keys are written into the launch intent by showNotification and read back by
     * processIntent. The analyze key is also read by WKBaseOpaRecordReceiver from the delete
     * intent.
     */
    private const val ACTION_TYPE_KEY = "opa_action_type"
    private const val ACTION_URL_KEY = "opa_action_url"
    private const val PUSH_ANALYZE_KEY = "opa_push_analyze_info"
    private const val DATA_EXTENSION_KEY = "opa_data_extension"
    private const val NOTIFICATION_ID_KEY = "opa_notification_id"
    enum class HandleType {
        SHOW,
        CLICK
    }

    fun getActionUrlKey() = ACTION_URL_KEY
    fun getNotificationIdKey() = NOTIFICATION_ID_KEY
    fun getPushAnalyzeKey() = PUSH_ANALYZE_KEY
    /**
     * Holds the ids handed out by generateNotificationId and is only touched under that method's
     * lock.
     */
    private val usedNotificationIds = mutableListOf<Int>()

    /**
     * Returns an id in 10000..10999 that is not yet in the pool. The first call gets 10000; later
     * calls draw random values until an unused one appears. Clearing the pool at 1000 entries
     * keeps at least one value free, so the loop always ends. After a clear, earlier ids can be
     * issued again.
     */
    @Synchronized
    private fun generateNotificationId(): Int {
        // 检查并维护ID池
        if (usedNotificationIds.size >= 1000) {
            usedNotificationIds.clear()
        }

        // 生成新的ID
        val id = Random().run {
            var candidate = 10000
            while (usedNotificationIds.contains(candidate)) {
                // 生成10000-10999的随机数
                candidate = 10000 + nextInt(1000)
            }
            candidate
        }

        usedNotificationIds.add(id)
        return id
    }

    /**
     * Created lazily from the application context on the first showIfEnabled call and reused
     * afterwards.
     */
    private var notificationManager: NotificationManagerCompat? = null

    private fun showIfEnabled(
        context: Context,
        pushMeta: PushMeta,
        pushSchema: RecommendAndroidPushSchemaV1,
    ) {
        if (notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(context.applicationContext)
        }
        // A notification is only built when notifications are enabled for the app. Otherwise the
        // show is reported as blocked with ED_BLOCK_DISMISS.
        if (notificationManager?.areNotificationsEnabled() == true) {
            showNotification(context, pushMeta, pushSchema)
        } else {
            // 如果通知权限被禁用，记录数据并返回
            wwkk.instance.getOpaManager()
                .reportEdStatus(EdStatus.BLOCK, EdStatus.Info.ED_BLOCK_DISMISS, pushMeta)
        }
    }

    /**
     * A schema that is not a RecommendAndroidPushSchemaV1 is ignored without any report or log.
     */
    fun handleMessage(
        context: Context,
        pushMeta: PushMeta,
        schema: Any,
        handleType: HandleType,
    ) {
        (schema as? RecommendAndroidPushSchemaV1)?.let { pushSchema ->
            wwkk.instance.log("$TAG", "handleOpaMessage: $handleType $pushSchema")

            when (handleType) {
                HandleType.SHOW ->
                    showIfEnabled(context, pushMeta, pushSchema)

                HandleType.CLICK -> handleClick(pushMeta, pushSchema)
            }
        }
    }


    private fun getSoundResourceName(
        context: Context,
        notification: AndroidNotification,
    ): String? {
        val sound = notification.sound

        return when {
            sound.startsWith("R.raw.") -> {
                sound.removePrefix("R.raw.")
            }

            sound.startsWith("android.resource://${context.packageName}/R.raw.") -> {
                sound.removePrefix("android.resource://${context.packageName}/R.raw.")
            }

            sound.startsWith("android.resource://${context.packageName}/") -> {
                try {
                    val id = sound.removePrefix("android.resource://${context.packageName}/")
                        .toInt()
                    id.toString()
                } catch (e: Exception) {
                    null
                }
            }

            else -> null
        }

    }

    /**
     * 获取用于实际showNotification逻辑用到的，正确的。
     */
    fun findCustomAction(schema: Any): Action? {
        // Localized data wins when the default locale matches an entry in the locale list;
        // otherwise the schema's top-level data is used. showNotification picks its data the same
        // way, so a click acts on the action that was displayed.
        val pushSchema = (schema as? RecommendAndroidPushSchemaV1) ?: return null
        val localizedSchema = findLocalizedSchema(pushSchema)
        val data = if (localizedSchema != null) localizedSchema.data else pushSchema.data

        return if (data.hasAction()) {
            data.action
        } else {
            null
        }
    }

    private fun handleClick(
        pushMeta: PushMeta,
        pushSchema: RecommendAndroidPushSchemaV1,
    ) {
        // A schema action without an action type is dropped here. showNotification likewise leaves
        // the type and URL extras out in that case.
        findCustomAction(pushSchema)?.let { customAction ->
            if (customAction.hasActionType()) {
                customAction.let {
                    dispatchAction(it.actionType, it.actionUrl, pushMeta)
                }
            }
        }
    }
    /**
     *   处理url跳转和埋点上报逻辑。
     *    返回值表示是否拉起其他页面动作。
     */

    fun processIntent(context: Context, intent: Intent?): Boolean {
        var intent_action_type = -1
        var intent_action_url: String? = null
        var pushMeta: PushMeta? = null
        // An intent without extras returns false at once, with no cancel and no report.
        val extras = intent?.extras ?: return false
        try {
            // The notification is cancelled first, before the type is checked. An id of -1,
            // meaning the extra is absent, cancels nothing.
            cancelNotification(context, extras.getInt(NOTIFICATION_ID_KEY, -1))
            intent_action_type = extras.getInt(ACTION_TYPE_KEY, -1)
            intent_action_url = extras.getString(ACTION_URL_KEY)
            // Parse failures are caught and printed. pushMeta then stays null and the method
            // returns false.
            pushMeta = JsonUtils.instance.fromJson(
                extras.getString(PUSH_ANALYZE_KEY), PushMeta::class.java
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns false when forNumber yields no type for the stored number.
        val actionType = ActionType.forNumber(intent_action_type) ?: return false
        return if (pushMeta != null) {
            return dispatchAction(actionType, intent_action_url, pushMeta)
        } else {
            return false
        }
    }

    /**
     * Reports the click and records the batch before looking at the URL, so a click is reported
     * even when nothing is opened. Returns true only when the URL is non-empty and the type is not
     * OTHER. For example, BROWSER with "" reports and returns false, while PKG_NAME with a package
     * name returns true even if that app has no launch intent.
     */
    private fun dispatchAction(
        actionType: ActionType?,
        intent_action_url: String?,
        pushMeta: PushMeta,
    ): Boolean {
        var result = false
        actionType?.let {
            val wkactiontype = OpaAction.fromActionType(it)
            wwkk.instance.getOpaManager().reportActStatus(
                ActStatus.CLICK, wkactiontype.getActStatusInfo(), pushMeta
            )
            wwkk.instance.getTracer().trackBatch(pushMeta.batchId)
            var log_content = String.format(
                Locale.US, "processIntent: action_type: %s , actoin_url %s",
                wkactiontype.name, intent_action_url
            )
            wwkk.instance.log(TAG, log_content)

            if (!intent_action_url.isNullOrEmpty()) {
                if (wkactiontype != OpaAction.OTHER) {
                    result = true
                }
                wkactiontype.run(intent_action_url)

            }

        }
        return result
    }


    private fun getSoundUri(context: Context, notification: AndroidNotification): Uri? {
        val sound = notification.sound
        if (sound.isNullOrBlank())
            return null

        getSoundResourceName(context, notification)?.let { resourceName ->
            try {
                val soundId =
                    context.resources.getIdentifier(resourceName, "raw", context.packageName)
                if (soundId != 0) {
                    return ("android.resource://${context.packageName}/$soundId").toUri()
                }
            } catch (e: Throwable) {
            }
        }
        return sound.toUri()
    }

    private fun showNotification(
        context: Context,
        pushMeta: PushMeta,
        pushSchema: RecommendAndroidPushSchemaV1,
    ) {
        // Without a notification part there is nothing to show, so the message is reported as
        // blocked with no info.
        if (!pushSchema.hasNotification()) {
            wwkk.instance.getOpaManager().reportEdStatus(EdStatus.BLOCK, null, pushMeta)
        } else {
            // The locale-matched entry supplies notification, data and config together; fields are
            // never mixed between it and the top-level schema.
            val schema = findLocalizedSchema(pushSchema)
            val notification: AndroidNotification
            val data: AndroidCustomData
            val config: AndroidConfig
            if (schema != null) {
                notification = schema.notification
                data = schema.data
                config = schema.config
            } else {
                notification = pushSchema.notification
                data = pushSchema.data
                config = pushSchema.config
            }
            // 设置点击动作
            val action = data.action
            // Clicks open the app's own launcher activity in a fresh task (NEW_TASK plus
            // CLEAR_TASK). Its extras carry what processIntent reads back.
            val intent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
            if (intent == null) {
                wwkk.instance.getOpaManager().reportEdStatus(EdStatus.BLOCK, null, pushMeta)
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.putExtra(PUSH_ANALYZE_KEY, JsonUtils.instance.gson.toJson(pushMeta))
                if (action.hasActionType()) {
                    intent.putExtra(ACTION_TYPE_KEY, action.actionType.number)
                    intent.putExtra(ACTION_URL_KEY, action.actionUrl)
                }
                if (data.hasExtension()) {
                    intent.putExtra(DATA_EXTENSION_KEY, data.extension)
                }
                // 被用户手动清理过进程，就不要显示了。
                val notShowAlive = data.show.notShowAlive
                if (!wwkk.instance.getAliveState().isAlive() && notShowAlive) {
                    wwkk.instance.getOpaManager()
                        .reportEdStatus(EdStatus.BLOCK, null, pushMeta)

                } else {
                    // 构建通知
                    val onlyShowIcon = data.show.onlyShowIcon

                    val title: String
                    val body: String
                    // With onlyShowIcon set, title and body are blank, so only the icons and image
                    // appear.
                    if (!onlyShowIcon) {
                        title = notification.title
                        body = notification.body
                    } else {
                        title = ""
                        body = ""
                    }
                    val soundUri = getSoundUri(context, notification)

                    // An explicit channel id is used as is. Otherwise, on API 26 and later with a
                    // sound resolved to this package's resources, a channel keyed by the resource
                    // name (or by the full URI when no name is found) is created with that sound.
                    // On those versions the sound comes from the channel, not from the builder.
                    // Everything else uses the helper's default channel.
                    val channelId: String = if (notification.channelId.isNotEmpty()) {
                        notification.channelId
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && null != soundUri) {
                            val prefix = "android.resource://${context.packageName}/"
                            val soundUriString = soundUri.toString()
                            if (soundUriString.startsWith(prefix)) {
                                val sound = getSoundResourceName(context, notification)
                                // 如果需要，创建一个自定义的通知渠道
                                val channelId = sound ?: soundUri.toString()
                                val notificationManager =
                                    context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                                notificationManager?.let {
                                    val channel = NotificationChannel(
                                        channelId,
                                        channelId,
                                        NotificationManager.IMPORTANCE_DEFAULT
                                    )
                                    channel.setSound(
                                        soundUri,
                                        Notification.AUDIO_ATTRIBUTES_DEFAULT
                                    )
                                    // Creating a channel whose id already exists does not replace
                                    // the sound of the existing channel.
                                    notificationManager.createNotificationChannel(channel)
                                }
                                channelId
                            } else {
                                NotificationChannelHelper.instance.getChannelId()
                            }
                        } else {
                            NotificationChannelHelper.instance.getChannelId()
                        }
                    }
                    val builder: NotificationCompat.Builder =
                        NotificationCompat.Builder(context, channelId)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setSound(soundUri)

                    // Priority only takes effect below API 26, where channels do not set
                    // importance. The enum's number is passed through unchanged.
                    if (config.hasPriority()) {
                        builder.priority = config.priority.number
                    }

                    val contentImage = data.content
                    if (contentImage.hasLargeImage()) {
                        val placeholder = contentImage.largeImage
                        // If the image does not load, the notification is shown without the big
                        // picture style.
                        val bitmap: Bitmap? = NotificationHelper.instance.loadBitmap(placeholder)
                        if (bitmap != null) {
                            builder.setStyle(
                                NotificationCompat.BigPictureStyle()
                                    .bigPicture(bitmap)
                            )
                        }
                    }

                    var applicationInfo: ApplicationInfo? = null
                    try {
                        applicationInfo = context.packageManager.getApplicationInfo(
                            wwkk.instance.getApp().packageName, PackageManager.GET_META_DATA
                        )
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                    // These stay -1 when the app info cannot be read. The small icon falls back to
                    // the app icon when the meta-data entry is absent, since getInt then gives 0.
                    var packageNameIcon = -1
                    var color = -1
                    var smallIcon = -1
                    if (null != applicationInfo) {
                        packageNameIcon = applicationInfo.icon
                        val metaData = applicationInfo.metaData
                        if (null != metaData) {
                            smallIcon =
                                metaData.getInt("com.google.firebase.messaging.default_notification_icon")
                            color =
                                applicationInfo.metaData.getInt("com.google.firebase.messaging.default_notification_color")
                            if (smallIcon == 0) {
                                smallIcon = applicationInfo.icon
                            }
                        }
                    }

                    builder.setSmallIcon(smallIcon)

                    // Uses the payload's icon when it loads and falls back to the app icon
                    // otherwise.
                    builder.setLargeIcon(
                        if (notification.hasIcon()) {
                            NotificationHelper.instance.loadBitmap(notification.icon)
                                ?: BitmapFactory.decodeResource(context.resources, packageNameIcon)
                        } else {
                            BitmapFactory.decodeResource(context.resources, packageNameIcon)
                        }
                    )
                    // The payload colour string goes through Color.parseColor, e.g. "#FF5722". If
                    // it fails to parse, the colour resource id from meta-data is tried, and a
                    // missing resource leaves the default colour.
                    try {
                        builder.setColor(
                            Color.parseColor(
                                notification.color
                            )
                        )
                    } catch (e: Exception) {
                        try {
                            builder.setColor(ContextCompat.getColor(context, color))
                        } catch (e: Resources.NotFoundException) {
                        }
                    }

                    // 设置点击后的活动
                    val notificationId = generateNotificationId()
                    // The same id serves as the notify id, as the request code of both
                    // PendingIntents and as the extra processIntent cancels by. Distinct request
                    // codes keep FLAG_UPDATE_CURRENT from overwriting the extras of another
                    // notification's intent.
                    intent.putExtra(NOTIFICATION_ID_KEY, notificationId)
                    builder.setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            notificationId,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                    // 设置清理数据的intent
                    val cleanIntent = Intent(context, WKBaseOpaRecordReceiver::class.java)
                    // Dismissing the notification sends this broadcast to WKBaseOpaRecordReceiver,
                    // carrying the serialized PushMeta so the dismissal can be reported.
                    cleanIntent.setAction(WKBaseOpaRecordReceiver.getCleanAction())
                    cleanIntent.putExtra(
                        PUSH_ANALYZE_KEY,
                        JsonUtils.instance.gson.toJson(pushMeta)
                    )
                    val cleanPendingIntent = PendingIntent.getBroadcast(
                        context,
                        notificationId,
                        cleanIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    builder.setDeleteIntent(cleanPendingIntent)

                    val notificationManager = context.applicationContext
                        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    try {
                        // SUCCESS is reported only after notify returns. Any exception from
                        // building or posting reports BLOCK instead.
                        notificationManager.notify(notificationId, builder.build())
                        wwkk.instance.getOpaManager()
                            .reportEdStatus(EdStatus.SUCCESS, null, pushMeta)
                    } catch (e: Exception) {
                        wwkk.instance.getOpaManager()
                            .reportEdStatus(EdStatus.BLOCK, null, pushMeta)
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun cancelNotification(context: Context, notificationId: Int) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // -1 is the default when the intent carries no id.
        if (notificationId != -1) {
            notificationManager.cancel(notificationId)
        }
    }

    /**
     * Matches the device locale against the schema's locale list, first as language-country and
     * then as language only. With default locale en_US, an entry "en-us" or "EN-US" wins; failing
     * that, the first "en" entry is used. If neither matches it returns null, and callers use the
     * top-level fields.
     */
    private fun findLocalizedSchema(
        pushSchema: RecommendAndroidPushSchemaV1,
    ): RecommendAndroidPushSchemaV1.LegacySchema? {
        val currentLanguage = Locale.getDefault().language.lowercase()
        val currentCountry = Locale.getDefault().country.lowercase()
        val localeList =
            pushSchema.getLocaleDiffList()

        // 首先尝试匹配语言和国家
        val exactMatch =
            localeList.firstOrNull {
                it.language.equals("$currentLanguage-$currentCountry", ignoreCase = true)
            }
        if (exactMatch != null) return exactMatch

        // 其次尝试只匹配语言
        return localeList.firstOrNull {
            it.language.equals(currentLanguage, ignoreCase = true)
        }
    }


}
