package com.gardavio.android.armada.sdk

import android.app.Activity
import com.gardavio.android.armada.api.AdStateListener
import com.gardavio.android.armada.api.ArmadaSettings
import com.gardavio.android.armada.api.ChPlm
import com.gardavio.android.armada.api.LoadCallback
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.ShowCallback
import com.gardavio.android.armada.api.StrS
import com.gardavio.android.armada.api.AdProgressListener
import com.gardavio.android.armada.core.IncentiveMaterialWrapper
import com.gardavio.android.armada.core.NativeMaterial
import com.gardavio.android.armada.core.RewardedMaterial
import org.robolectric.shadows.ShadowDialog
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.standin.StandInNetwork
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper
import server.AppServer

/**
 * Ads of a placement through ArmadaManager: config from the local server, groups and loaders,
 * the stand-in network, the cache; then shows, clicks, rewards and the caps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ArmadaAdsTest {
    private val server = AppServer()

    @Before
    fun setUp() {
        server.start(0)
        val app = RuntimeEnvironment.getApplication()
        ArmadaManager.init(app, ArmadaSettings(server.baseUrl().trimEnd('/')))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** Requests the space and waits (main looper and the SDK's threads) until the request ends. */
    private fun load(space: Int, fetcher: AdGroupLoader, network: com.gardavio.android.armada.api.AdLoader): Boolean {
        ArmadaManager.getInstance().registerSpace(AdConfig(space, "space$space", 1, StrS.Banner, ChPlm.TR), fetcher, setOf(network))
        var result: Boolean? = null
        ArmadaManager.getInstance().request(space, object : AdStateListener {
            override fun onAdLoaded() { result = false }   // the SDK's "request failed"
            override fun onAdClosed() { result = true }    // the SDK's "ads filled"
        }, 0L)
        val end = System.currentTimeMillis() + 15000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result == true
    }

    @Test
    fun nativeAdIsLoadedCachedRenderedAndItsImpressionCounted() {
        assertTrue(load(7001, NativeAdFetcher(), StandInNetwork.NATIVE))
        assertTrue(ArmadaManager.getInstance().isLoaded(7001))
        assertEquals(1, server.requests("b/advertise/r_conf/v5").size)

        val ads = ArmadaManager.getInstance().getAdList(7001)!!
        assertEquals(1, ads.size)
        val ad = ads[0] as NativeMaterial
        assertEquals("standin-7001", ad.placementId)
        assertTrue(ad.getTitle()!!.contains("standin-7001"))

        // native render: the SDK's media view takes the ad
        val media = ArmadaViewFactory().getAdView()!!
        media.setEmbeddedMaterial(ad)
        assertTrue((media.getView() as android.view.ViewGroup).childCount > 0)

        var clicked = false
        ad.addLoadCallback(LoadCallback { clicked = true })
        ad.onResume()                                  // shown
        ad.onAdClicked()
        val policy = ArmadaManager.policy!!
        assertEquals(1L, policy.getEventValue(PolicyEvent.Impression, 7001, "standin", "standin-7001"))
        assertEquals(1L, policy.getEventValue(PolicyEvent.Click, 7001, "standin", "standin-7001"))
        assertTrue(clicked)
    }

    @Test
    fun rewardedAdShowsAsInterstitialPaysTheRewardAndCloses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ArmadaManager.hostContext = activity

        assertTrue(load(7002, InterstitialAdFetcher(), StandInNetwork.REWARDED))
        val rewarded = ArmadaManager.getInstance().getAdSource(7002)!!.fetchAds(activity, 1)[0] as RewardedMaterial
        var reward = 0f
        rewarded.setProgressListener(object : AdProgressListener {
            override fun onStart() {}
            override fun onProgress(progress: Float, placementId: String?) { reward = progress }
        })
        val slot = IncentiveMaterialWrapper(rewarded)
        var closed = false
        slot.addShowCallback(ShowCallback { closed = true })

        slot.showInterstitial()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        dialog.dismiss()                               // the user closes the video
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1f, reward, 0f)
        assertTrue(closed)
        assertEquals(1L, ArmadaManager.policy!!.getEventValue(PolicyEvent.Impression, 7002, "standin", "standin-7002"))
    }

    @Test
    fun requestForASpaceWithoutFetcherFailsAsNoSource() {
        var failed = false
        ArmadaManager.getInstance().request(7099, object : AdStateListener {
            override fun onAdLoaded() { failed = true }
            override fun onAdClosed() {}
        }, 0L)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(failed)
        assertEquals(MtrErCd.TU, ArmadaManager.getInstance().getErrorCode(7099))
    }

    @Test
    fun dailyImpressionCapStopsTheCacheFromHandingOutAds() {
        assertTrue(load(7003, NativeAdFetcher(), StandInNetwork.NATIVE))
        val loader = ArmadaManager.getInstance().getAdSource(7003)!!.getLoaders()[0]
        loader.setImpressionLimit(0, 1)
        assertEquals(1, loader.availableCount)
        ArmadaManager.policy!!.logEvent(PolicyEvent.Impression, "standin", "standin-7003", 7003, "1")
        assertEquals(0, loader.availableCount)
        assertFalse(ArmadaManager.getInstance().getAdList(7003)!!.isNotEmpty())
    }
}
