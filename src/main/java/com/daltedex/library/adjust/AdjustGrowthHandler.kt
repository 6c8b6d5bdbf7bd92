/*
 * Starts the Adjust SDK once, turns its install attribution into analytics events and stored
 * campaign settings, and times how long the language took to resolve. init configures Adjust,
 * records a start time and the first-launch flag, and registers the attribution listener. It also
 * hands ActivateHelper a callback that fetches a self-attribution from the server. Attribution
 * from Adjust is wrapped in AttributionSuccessCallback and given to
 * ActivateHelper.instance.addCallback, so reporting and storing run only when that callback's
 * onSuccess runs. The object's mutable fields (source, startTime, langDuration,
 * attributionReceived) are shared state that reportLanguageState and hasAttribution read later.
 */
package com.daltedex.library.adjust

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.text.TextUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnDeeplinkResponseListener
import com.cloud.sdk.device.DeviceIdentifier
import com.daltedex.library.R
import com.daltedex.library.adjust.api.AttributionApi
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.Logger
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.facebook.internal.Utility
import com.dorvitec.business.AppCore
import com.dorvitec.business.func.record.activate.ActivateHelper
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

object AdjustGrowthHandler {

    /**
     * App token passed to AdjustConfig in init, together with the production environment.
     */
    private const val ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN"

    /**
     * Stays "locale" unless storeAttributionInfo finds a language code in the attribution text,
     * which sets it to "lang". reportLanguageState reports this value and uses it to choose which
     * duration to send.
     */
    private var source: String = "locale"

    /**
     * Elapsed-realtime timestamp taken in init before Adjust.onCreate; langDuration and duration2
     * are measured from it.
     */
    private var startTime = 0L

    /**
     * Milliseconds from init to the attribution callback; reportLanguageState sends it only when
     * source is "lang".
     */
    private var langDuration = 0L

    /**
     * Set only at the end of AttributionSuccessCallback.onSuccess; hasAttribution reads it.
     */
    private var attributionReceived: Boolean = false

    /**
     * Guards init so a second call returns without creating another Adjust config.
     */
    private var initialized = false

    /**
     * True when the preference "LAGREE_AGREEMENT" is not yet true at init time; it is sent as
     * first_launch with the attribution event.
     */
    private var firstLaunch = false

    /**
     * Lazy, so one listener instance is created on the first getAttributionListener call and
     * reused afterwards.
     */
    private val attributionListenerLazy = lazy {
        return@lazy object : OnAttributionChangedListener {

            override fun onAttributionChanged(attribution: AdjustAttribution?) {
                Logger.log("Adjust", "get install attribution: $attribution")
                dispatchAttribution(attribution!!)
                // Recomputed on every callback, so a later attribution change overwrites the
                // earlier timing. Example: init at 1000 ms and callback at 1800 ms give 800.
                langDuration = SystemClock.elapsedRealtime() - startTime
            }
        }
    }

    /**
     * Returning false tells Adjust not to open a received deferred deep link itself.
     */
    object NoOpDeeplinkListener : OnDeeplinkResponseListener {
        override fun launchReceivedDeeplink(uri: Uri?): Boolean {
            return false
        }
    }

    /**
     * Does not report immediately; reportAttribution and storeAttributionInfo run only when
     * ActivateHelper invokes the callback's onSuccess.
     */
    private fun dispatchAttribution(attribution: AdjustAttribution) {
        ActivateHelper.instance
            .addCallback(AttributionSuccessCallback(attribution))
    }

    /**
     * Every attribution field is written, with null replaced by an empty string, so the event
     * always carries the same base keys.
     */
    private fun reportAttribution(attribution: AdjustAttribution) {
        val params = HashMap<String, Any>()
        params["trackerToken"] = attribution.trackerToken ?: ""
        params["trackerName"] = attribution.trackerName ?: ""
        params["network"] = attribution.network ?: ""
        params["campaign"] = attribution.campaign ?: ""
        params["adgroup"] = attribution.adgroup ?: ""
        params["creative"] = attribution.creative ?: ""
        params["clickLabel"] = attribution.clickLabel ?: ""
        params["adid"] = attribution.adid ?: ""

        params["costType"] = attribution.costType ?: ""
        // Only a positive cost is kept as its string form, e.g. 1.25 becomes "1.25"; a null, zero
        // or negative amount is sent as "0.0".
        if (attribution.costAmount?.takeIf { it > 0 } != null) {
            params["costAmount"] = attribution.costAmount?.toString()!!
        } else {
            params["costAmount"] = "0.0"
        }
        params["costCurrency"] = attribution.costCurrency ?: ""

        params["fbInstallReferrer"] = attribution.fbInstallReferrer ?: ""

        // Each top-level entry of the parsed Facebook referrer is added under a "fb_" prefix, e.g.
        // campaign_group_name becomes fb_campaign_group_name. An absent or unparsable referrer
        // adds nothing.
        parseFbReferrer(attribution)?.let { jo ->
            val dataMap = Utility.convertJSONObjectToHashMap(jo)

            dataMap.forEach {
                val key = it.key
                val value = it.value
                params["fb_$key"] = value
            }
        }
        params["first_launch"] = firstLaunch;
        EventReporter.reportPath("path_adjust_value", params)
    }

    /**
     * Fills only the CampaignConfig values that are still blank, so values already stored are
     * never overwritten here. For each value the priority is: Facebook referrer campaign, then
     * creative, ad group, campaign and tracker name.
     */
    private fun storeAttributionInfo(attribution: AdjustAttribution) {

        var mediaSource = ""
        var bookId = ""
        var listen = ""
        var video = ""
        var authorId = ""
        var lngCode = ""
        var campaign = ""

        // The campaign comes from the referrer's campaign group name, falling back to Adjust's
        // campaign. It is lowercased before parsing, and mediaSource becomes "facebook" only when
        // the referrer parses as JSON.
        if (!TextUtils.isEmpty(attribution.fbInstallReferrer)) {
            parseFbReferrer(attribution)?.let {
                val dataMap = jsonToMap(it)
                campaign = dataMap["fb_install_referrer_campaign_group_name"]?.toString()
                    ?: attribution.campaign
                    ?: ""
                val fbCampaign = campaign.toLowerCase(Locale.ROOT)
                bookId = CampaignConfig.parseBookId(fbCampaign)
                listen = CampaignConfig.parseListenFlag(fbCampaign)
                video = CampaignConfig.parseVideoFlag(fbCampaign)
                authorId = CampaignConfig.parseAuthorId(fbCampaign)
                lngCode = CampaignConfig.parseLanguageCode(fbCampaign)
                mediaSource = "facebook"
            }
        }

        // Lowercased with Locale.ROOT so that parsing does not depend on the device locale.
        val adjustCampaign = (attribution.campaign ?: "").toLowerCase(Locale.ROOT)
        val adjustCreative = (attribution.creative ?: "").toLowerCase(Locale.ROOT)
        val adjustAdGroup = (attribution.adgroup ?: "").toLowerCase(Locale.ROOT)
        val adjustTrackName = (attribution.trackerName ?: "").toLowerCase(Locale.ROOT)

        // Uses "facebook" when the referrer parsed, otherwise the Adjust network.
        if (CampaignConfig.getMediaSource().isBlank()) {
            CampaignConfig.setMediaSource(mediaSource.ifBlank { attribution.network ?: "" })
        }

        if (CampaignConfig.getCampaignBookInfo().isBlank()) {
            // The first non-blank result wins, because each ifBlank lambda runs only while the
            // value is still blank. If the creative already yields an id, the ad group, campaign
            // and tracker name are not parsed.
            bookId = bookId.ifBlank { CampaignConfig.parseBookId(adjustCreative) }
            bookId = bookId.ifBlank { CampaignConfig.parseBookId(adjustAdGroup) }
            bookId = bookId.ifBlank { CampaignConfig.parseBookId(adjustCampaign) }
            bookId = bookId.ifBlank { CampaignConfig.parseBookId(adjustTrackName) }
            CampaignConfig.setCampaignBookInfo(bookId)
        }

        if (CampaignConfig.getCampaignBookListen().isBlank()) {
            listen = listen.ifBlank { CampaignConfig.parseListenFlag(adjustCreative) }
            listen = listen.ifBlank { CampaignConfig.parseListenFlag(adjustAdGroup) }
            listen = listen.ifBlank { CampaignConfig.parseListenFlag(adjustCampaign) }
            listen = listen.ifBlank { CampaignConfig.parseListenFlag(adjustTrackName) }
            CampaignConfig.setCampaignBookListen(listen)
        }

        if (CampaignConfig.getCampaignBookVideo().isBlank()) {
            video = video.ifBlank { CampaignConfig.parseVideoFlag(adjustCreative) }
            video = video.ifBlank { CampaignConfig.parseVideoFlag(adjustAdGroup) }
            video = video.ifBlank { CampaignConfig.parseVideoFlag(adjustCampaign) }
            video = video.ifBlank { CampaignConfig.parseVideoFlag(adjustTrackName) }
            CampaignConfig.setCampaignBookVideo(video)
        }

        if (CampaignConfig.getCampaignAuthorBook().isBlank()) {
            authorId = authorId.ifBlank { CampaignConfig.parseAuthorId(adjustCreative) }
            authorId = authorId.ifBlank { CampaignConfig.parseAuthorId(adjustAdGroup) }
            authorId = authorId.ifBlank { CampaignConfig.parseAuthorId(adjustCampaign) }
            authorId = authorId.ifBlank { CampaignConfig.parseAuthorId(adjustTrackName) }
            CampaignConfig.setCampaignAuthorBook(authorId)
        }

        // A code parsed from the attribution marks source as "lang". The device-language fallback
        // leaves source unchanged.
        if (CampaignConfig.getLanguageType().isBlank()) {
            lngCode = lngCode.ifBlank { CampaignConfig.parseLanguageCode(adjustCreative) }
            lngCode = lngCode.ifBlank { CampaignConfig.parseLanguageCode(adjustAdGroup) }
            lngCode = lngCode.ifBlank { CampaignConfig.parseLanguageCode(adjustCampaign) }
            lngCode = lngCode.ifBlank { CampaignConfig.parseLanguageCode(adjustTrackName) }
            // Fall back to the device language; otherwise the language came from the attribution
            if (lngCode.isBlank()) {
                lngCode = LanguageManager.instance.getLanguageKey()
            } else {
                source = "lang"
            }
            CampaignConfig.setLanguageType(lngCode)
        }

        // Stores "organic" when neither the Facebook campaign nor the Adjust campaign has text.
        if (CampaignConfig.getCampaignInfo().isBlank()) {
            campaign = campaign.ifBlank { attribution.campaign ?: "" }
            CampaignConfig.setCampaignInfo(campaign.ifBlank { "organic" })
        }

        Logger.log(
            "Adjust",
            "camp:${CampaignConfig.getCampaignInfo()}," +
                    " bid:${CampaignConfig.getCampaignBookInfo()}," +
                    " lang:${CampaignConfig.getLanguageType()}"
        )
    }

    /**
     * Returns null when there is no referrer or it is not valid JSON, so callers skip the Facebook
     * data.
     */
    private fun parseFbReferrer(attribution: AdjustAttribution): JSONObject? {
        val referrer = attribution.fbInstallReferrer ?: return null
        return try {
            JSONObject(referrer)
        } catch (je: JSONException) {
            null
        }
    }

    /**
     * Nested JSONObjects become nested maps and other values are stored as they are. A key whose
     * lookup throws JSONException is skipped.
     */
    private fun jsonToMap(json: JSONObject): Map<String, Any?> {
        val retMap = HashMap<String, Any?>()

        let {
            json.names()?.let {
                for (i in 0 until it.length()) {
                    try {
                        val key = it.getString(i)
                        val value = json[key]
                        retMap[key] = if (value is JSONObject) jsonToMap(value) else value
                    } catch (je: JSONException) {
                        continue
                    }

                }
            }
        }

        return retMap
    }

    /**
     * The listener is registered, the session parameter added and startTime and firstLaunch
     * captured before Adjust.onCreate. This way, setup is complete before Adjust starts with the
     * config.
     */
    fun init(appContext: Context) {
        if (initialized) {
            return
        }
        initialized = true

        val config = AdjustConfig(appContext, ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION)
        config.setLogLevel(if (AppCore.instance.isDebug()) LogLevel.VERBOSE else LogLevel.WARN);
        config.setOnAttributionChangedListener(getAttributionListener())
        config.setOnDeeplinkResponseListener(NoOpDeeplinkListener)
        config.setFbAppId(AppCore.instance.getAppContext().getString(R.string.facebook_app_id))

        Adjust.addSessionCallbackParameter("customerUserID", DeviceIdentifier.getDeviceId(appContext))

        startTime = SystemClock.elapsedRealtime()

        this.firstLaunch = !PreferenceStore.instance.getBoolean("LAGREE_AGREEMENT", false)

        Adjust.onCreate(config)

        fetchSelfAttribution()
    }

    /**
     * Reports first and then stores, so the event reflects the raw attribution.
     * attributionReceived turns true only after both steps.
     */
    class AttributionSuccessCallback(private val attribution: AdjustAttribution) :
        ActivateHelper.SuccessCallback {
        override fun onSuccess() {
            reportAttribution(attribution)
            storeAttributionInfo(attribution)
            attributionReceived = true
        }
    }

    /**
     * The blank-campaign check runs once, when init calls this method, not when the callback
     * fires. The request is then deferred until ActivateHelper success, retried through
     * RetryWithDelay with maxTry 1 and a 2000 ms delay, and run on the IO/main transformer.
     */
    private fun fetchSelfAttribution() {
        if (!CampaignConfig.getCampaignInfo().isBlank()) {
            return
        }
        ActivateHelper.instance.addCallback(object : ActivateHelper.SuccessCallback {
            override fun onSuccess() {
                AttributionApi.fetchSelfAttribution()
                    .retryWhen(RetryWithDelay(maxTry = 1, delay = 2000))
                    .compose(LifecycleTransformers.ioMainTransformer())
                    .subscribeEx {
                        onSuccess {
                            // A null result ends handling without reporting.
                            it ?: return@onSuccess
                            EventReporter.reportPath(
                                "self_attribution",
                                mapOf(
                                    "advertise_book_id" to it.adBookId,
                                    "media_source" to it.mediaSource,
                                    "book_id" to it.bookId,
                                    "campaign" to it.campaign,
                                    "ad_group" to it.adGroup,
                                    "creative" to it.creative,
                                    "idf" to it.identifier
                                )
                            )

                            // With a non-blank identifier, the server values are written
                            // unconditionally, unlike storeAttributionInfo, which fills only blank
                            // fields.
                            if (!it.identifier.isBlank()) {
                                val lng = it.campaign.toLowerCase(Locale.ROOT)
                                    .let { camp -> CampaignConfig.parseLanguageCode(camp) }
                                CampaignConfig.setMediaSource(it.mediaSource)
                                CampaignConfig.setCampaignInfo(it.campaign)
                                CampaignConfig.setLanguageType(lng)
                                CampaignConfig.setIdfSource(it.identifier)

                                // A non-numeric book id becomes -1. Only positive ids are stored,
                                // so "0" or "abc" leave the book info unchanged.
                                val id = try {
                                    it.bookId.toInt()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    -1
                                }
                                if (id > 0) {
                                    CampaignConfig.setCampaignBookInfo(id.toString())
                                }
                            }

                        }
                        // Errors after the retry are dropped, which leaves CampaignConfig as it
                        // was.
                        onError {
                        }
                    }
            }
        })
    }

    private fun getAttributionListener(): OnAttributionChangedListener {
        return attributionListenerLazy.value
    }

    /**
     * Also true when any campaign is stored, including the "organic" default or a self-attribution
     * campaign.
     */
    fun hasAttribution(): Boolean {
        return attributionReceived || CampaignConfig.getCampaignInfo().isNotBlank()
    }

    /**
     * duration is measured from the caller's launchTime. duration2 is langDuration when source is
     * "lang", otherwise the time since init. Example: init at 1000 ms, callback at 1800 ms, called
     * at 5000 ms with source "lang" gives duration2 800; with source "locale" it gives 4000. A
     * language still blank afterwards is set to the device language.
     */
    fun reportLanguageState(launchTime: Long) {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val duration2 = if (source == "lang") langDuration else elapsedRealtime - startTime
        EventReporter.reportPath(
            "path_language_state",
            mapOf("source" to source, "duration" to (elapsedRealtime - launchTime), "duration2" to duration2)
        )

        if (CampaignConfig.getLanguageType().isBlank()) {
            CampaignConfig.setLanguageType(LanguageManager.instance.getLanguageKey())
        }
    }
}
