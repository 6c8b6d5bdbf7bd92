/*
 * Gson model of the remote configuration: each property maps to a JSON key through
 * @SerializedName, and the nested classes model the sub-objects for init switches, dp type,
 * AppsFlyer keys, domain, ad slots, trust files, A/B test and opa. Each class has a no-argument
 * constructor, so Gson runs the initializers and a missing key keeps its declared default. A key
 * that is present overwrites even a val field, because Gson sets fields by reflection.
 */
package com.dorvitec.business.base

import com.google.gson.annotations.SerializedName

class RemoteConfig {
    //初始化配置
    @SerializedName("init")
    val initConfig: InitConfig? = null

    @SerializedName("pkg")
    val packageName: String? = null

    //当前应用包名
    @SerializedName("manifestPkg")
    val manifestPackage: String? = null

    @SerializedName("dp")
    val dpConfig: DpConfig? = null

    @SerializedName("appsflyer")
    private val appsFlyerConfig: AppsFlyerConfig? = null

    @SerializedName("davinci")
    var domainConfig: DomainConfig? = null

    @SerializedName("material")
    val materialConfig: MaterialConfig? = null

    //信任配置
    @SerializedName("trust")
    val trustConfig: TrustConfig? = null

    @SerializedName("abtest")
    val abTestConfig: AbTestConfig? = null

    /**
     * Defaults to OpaConfig.create(), so opaPullSwitch is true when the "opa" key is missing. When
     * the key is present, Gson builds OpaConfig with its plain constructor, so the switch is false
     * unless the JSON sets it.
     */
    @SerializedName("opa")
    val opaConfig: OpaConfig? = OpaConfig.create()


    class DpConfig {
        @SerializedName("dp_type")
        val dpType: String? = null
    }

    class AppsFlyerConfig {
        @SerializedName("devKey")
        private val devKey: String? = null

        @SerializedName("gcmId")
        private val gcmId: String? = null
    }

    class DomainConfig {
        @SerializedName("domain")
        var domain: String? = null

        @SerializedName("sspstatUrl")
        private val sspStatUrl: String? = null
    }

    /**
     * 初始化配置
     */
    class InitConfig {
        @SerializedName("switches")
        val switchesEnabled: Boolean = false

        @SerializedName("abtest")
        val abTestEnabled: Boolean = false

        @SerializedName("anticheat")
        val antiCheatEnabled: Boolean = false

        /**
         * Unlike the other init switches, this one defaults to true, so an "init" object without
         * "opa" leaves it on.
         */
        @SerializedName("opa")
        val opaEnabled: Boolean = true

        /**
         * The getter is renamed to opaEnabledFlag on the JVM, because the isOpaEnabled() function
         * below would otherwise have the same JVM signature.
         */
        val isOpaEnabled: Boolean
            @JvmName("opaEnabledFlag") get() = opaEnabled

        fun isOpaEnabled(): Boolean = opaEnabled

        fun isSwitchesEnabled(): Boolean = switchesEnabled

        val isAntiCheatEnabled: Boolean
            get() = antiCheatEnabled
    }

    class TrustConfig {
        @SerializedName("path_type")
        val pathType: String? = null

        @SerializedName("password")
        val password: String? = null

        //debug
        @SerializedName("disable_for_debug")
        val disableForDebug: Boolean = false

        /**
         * Falls back to "assets" when the JSON omits file_path.
         */
        @SerializedName("file_path")
        val filePath: String? = "assets"
    }

    companion object

    class MaterialConfig {
        @SerializedName("exit")
        val exitAd: AdSlotConfig? = null

        @SerializedName("enterskip")
        val enterSkipAd: AdSlotConfig? = null

        @SerializedName("enter")
        val enterAd: AdSlotConfig? = null

        @SerializedName("resume")
        val resumeAd: AdSlotConfig? = null

        @SerializedName("others")
        val otherAds: List<AdSlotConfig>? = null
    }

    class AdSlotConfig {

        @SerializedName("type")
        var type: String? = null

        /**
         * Plain Int that stays 0 when davinciId is absent.
         */
        @SerializedName("davinciId")
        val davinciId = 0

        @SerializedName("bannerSize")
        private val bannerSize: String? = null

        //请求广告次数
        @SerializedName("loadCount")
        private val loadCount: String? = null

        @SerializedName("adapter")
        private val adapter: Boolean? = false
    }

    class OpaConfig{

        companion object Factory {
            fun create(): OpaConfig {
                val config = OpaConfig()
                config.opaPullSwitch = true
                return config
            }
        }

        //拉起开关
        @SerializedName("opa_pull_switch")
        var opaPullSwitch = false
    }

    class AbTestConfig{
        @SerializedName("auto_trigger_divs")
        val autoTriggerDivs: ArrayList<String>? = null
    }
}
