package com.gardavio.android.armada.sdk

import android.os.Looper
import android.view.ViewGroup
import com.dorvitec.business.base.RemoteConfig
import com.dorvitec.business.func.fluyt.BootCallbacks
import com.dorvitec.business.func.fluyt.FluytAdManager
import com.dorvitec.business.func.fluyt.WKBaseMaterialViewCompat
import com.dorvitec.business.func.fluyt.getAdFactory
import com.dorvitec.business.func.material.enterskip.EnterSkipNativeAdView
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.ArmadaSettings
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.core.ArmadaMdView
import com.gardavio.android.armada.core.NativeMaterial
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.AppServer

/**
 * The app's ad slot through the armada SDK: the app config names a native slot, FluytAdManager
 * registers it with the SDK, the SDK takes its config from the local server and its ad from the
 * stand-in network; the app's ad container renders the ad and the SDK counts the impression and click.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ArmadaAdsTest {
    private val server = AppServer()

    @Before
    fun setUp() {
        server.start(0)
        // the app started the SDK against its default host (once per JVM here): point it at this server
        ArmadaManager.init(RuntimeEnvironment.getApplication(), ArmadaSettings(server.baseUrl().trimEnd('/')))
        wwkk.setRemoteConfig(Gson().fromJson("""{"material":{"others":[{"type":"native","davinciId":7001}]}}""", RemoteConfig::class.java))
        // the slot manager is made once per process: a fresh one reads this config
        FluytAdManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        FluytAdManager.ensureInstance()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun fetchAd(): NativeAdData? {
        var ad: NativeAdData? = null
        wwkk.getAdFactory().fetchMaterial(7001, object : BootCallbacks.MaterialCallback {
            override fun onMaterial(material: NativeAdData) { ad = material }
            override fun onFailed() {}
        })
        val end = System.currentTimeMillis() + 15000
        while (ad == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return ad
    }

    @Test
    fun appSlotIsLoadedRenderedAndItsImpressionAndClickCounted() {
        // the config kept from an earlier answer that was not JSON: a fresh one is asked for
        SpaceConfigStore.get(RuntimeEnvironment.getApplication()).saveConfig(7001, "<html>")
        val ad = fetchAd()
        val placement = (ad as NativeMaterial).placementId!!
        assertTrue(placement.startsWith("standin-"))
        assertTrue(server.requests("b/advertise/r_conf/v5").isNotEmpty())

        val views = EnterSkipNativeAdView()
        val container = WKBaseMaterialViewCompat(RuntimeEnvironment.getApplication())
        container.layoutParams = ViewGroup.MarginLayoutParams(-1, -2)   // as in the splash layout
        container.renderMaterial(views, ad)
        views.callToActionView.performClick()
        val policy = ArmadaManager.policy!!
        assertEquals(1L, policy.getEventValue(PolicyEvent.Impression, 7001, "standin", placement))
        assertEquals(1L, policy.getEventValue(PolicyEvent.Click, 7001, "standin", placement))
    }

    @Test
    fun mediaViewShowsASecondAd() {
        val ad = fetchAd() as NativeMaterial
        val view = ArmadaMdView(RuntimeEnvironment.getApplication())
        view.setNativeAd(ad, 1f)
        view.setNativeAd(ad, 1f)   // a recycled view gets the next ad
        assertTrue(view.getAdChoiceView().parent != null)
    }
}
