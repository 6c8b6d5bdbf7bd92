/*
 * Asks the Facebook SDK for deferred app link data and, in its asynchronous callback, parses the
 * link's camp parameter with CampaignConfig and stores the results there. Book id, flags and
 * language are written only when the parser finds them. Both outcomes, a link or no link, are
 * reported through EventReporter with the time the fetch took and whether the agreement flag was
 * still unset.
 */
package com.daltedex.library.adjust

import android.content.Context
import com.daltedex.library.R
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.PreferenceStore
import com.facebook.applinks.AppLinkData
import java.util.Locale

/**
 * 用 Facebook App Links 获取延迟 deeplink 并上报归因。
 */
object FacebookDeeplinkHandler {

    fun fetchDeeplink(appContext: Context) {
        val deeplinkLoadTime = System.currentTimeMillis()
        // First launch means the agreement flag is not yet stored as true; it is read before the
        // fetch, so it reflects the state at call time.
        val isFirstLaunch = PreferenceStore.instance.getBoolean("LAGREE_AGREEMENT", false).not()
        AppLinkData.fetchDeferredAppLinkData(appContext,
            appContext.getString(R.string.facebook_app_id),
            object : AppLinkData.CompletionHandler {
                override fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?) {
                    // Measured inside the callback, so it covers the whole fetch in milliseconds.
                    val uriCostTime = System.currentTimeMillis() - deeplinkLoadTime
                    val uri = appLinkData?.targetUri
                    if (uri != null) {
                        val rawCampaign = uri.getQueryParameter("camp")
                        // Lowercased with Locale.ROOT so the case-sensitive parsers match tokens
                        // like "BID123" on any device locale, while the raw value is what gets
                        // saved and reported.
                        val campaign = rawCampaign?.lowercase(Locale.ROOT)
                        val id = uri.getQueryParameter("camp_id")
                        // 从 campaign 信息中解析参数
                        val bookId = CampaignConfig.parseBookId(campaign)
                        val listen = CampaignConfig.parseListenFlag(campaign)
                        val video = CampaignConfig.parseVideoFlag(campaign)
                        val languageCode = CampaignConfig.parseLanguageCode(campaign)
                        // Set whenever a target uri exists, even when the link has no camp
                        // parameter.
                        CampaignConfig.mediaSource = "facebook"
                        if (!rawCampaign.isNullOrEmpty()) {
                            // Writes the store directly, so CampaignConfig.campaignInfo keeps the
                            // value it loaded when first used, and a newer campaign replaces an
                            // earlier one in the store.
                            saveCampaignInfo(rawCampaign)
                        }
                        if (!id.isNullOrEmpty()) {
                            CampaignConfig.campaignId = id
                        }
                        if (bookId.isNotBlank()) {
                            // Listen and video go through setters that ignore blanks, so a link
                            // without those flags leaves earlier stored flags in place.
                            CampaignConfig.campaignBookInfo = bookId
                            CampaignConfig.campaignBookListen = listen
                            CampaignConfig.campaignBookVideo = video
                        }
                        if (languageCode.isNotBlank()) {
                            // Also switches the app language through the languageType setter.
                            CampaignConfig.languageType = languageCode
                        }
                        EventReporter.reportPath(
                            "path_FB_deeplink", mapOf(
                                "uri" to uri.toString(),
                                "bookid" to bookId,
                                "listen" to listen,
                                "video" to video,
                                "camp" to (rawCampaign ?: ""),
                                "camp_id" to (id ?: ""),
                                "duration" to uriCostTime,
                                "first_launch" to isFirstLaunch,
                            )
                        )
                        EventReporter.report(
                            "usage_pgd_game_fb_source", "path_fb_deeplink", mapOf(
                                "uri" to uri.toString(),
                                "bookid" to bookId,
                                "listen" to listen,
                                "video" to video,
                                "camp" to (rawCampaign ?: ""),
                                "camp_id" to (id ?: ""),
                                "duration" to uriCostTime,
                                "first_launch" to isFirstLaunch,
                            )
                        )
                    }
                    // A null uri, including a null appLinkData, is reported only as this blank
                    // event.
                    if (uri == null) {
                        EventReporter.reportPath(
                            "path_FB_deeplink_blank", mapOf(
                                "uri" to "",
                                "duration" to uriCostTime,
                                "first_launch" to isFirstLaunch,
                            )
                        )
                    }
                }
            })
    }

    // 直接写入原始的 camp 参数，不经过 CampaignConfig 的缓存
    private fun saveCampaignInfo(campaign: String) {
        PreferenceStore.instance.putString(CampaignConfig.CAMPAIGN_INFO, campaign)
    }
}
