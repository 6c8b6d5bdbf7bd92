/*
 * Supplies the push SDK's AppEnvironment with identity, server and configuration values, and
 * forwards the SDK's tracking calls into the app's analytics. Nothing is cached. Each getter reads
 * the wwkk, ServerLocator or TrustMetaHolder value on every call, so results follow account,
 * region or remote-config changes. getOrDefault layers the app's remote config over a
 * per-parameter fallback.
 */
package com.dorvitec.business.func.opa

import com.cloud.opa.config.AppEnvironment
import com.fenreto.p.TrustMeta
import com.dorvitec.business.wwkk
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.ServerRegions
import com.dorvitec.business.utils.TrustMetaHolder
import com.dorvitec.business.utils.Utils

class OpaInfoProvider : AppEnvironment {

    override fun getAccountId(): String? {
        return wwkk.accountId()
    }

    override fun getSessionId(): String? {
        return wwkk.remoteConfig().sessionId()
    }

    override fun getDeviceId(): String? {
        return wwkk.deviceId()
    }

    override fun getUserId(): String? {
        return wwkk.user().userId()
    }

    override fun getServerUrl(): String? {
        return ServerLocator.getActiveOperator()
    }

    override fun getDeviceToken(): String? {
        return wwkk.deviceToken()
    }

    override fun getTrustMeta(): TrustMeta? {
        return TrustMetaHolder.get()
    }

    override fun getChannelId(): String? {
        return Utils.getVersionCode(wwkk.app().applicationContext).toString()
    }

    override fun getFlavor(): String? {
        return wwkk.app().packageName
    }

    override fun isDebug(): Boolean {
        return wwkk.config().isDebug()
    }

    override fun getSdkVersion(): String {
        return "2.2.3"
    }

    /**
     * Only a VIP user whose active region resolves to US gets the default code. Every other case,
     * including a VIP in another region, gets the current code.
     */
    override fun getEnvironment(): String {
        // 满足条件且位于 US 区域时使用默认区域代码
        return if (wwkk.user().isVip() && ServerLocator.getActiveRegion(true) == Region.US) {
            ServerRegions.RegionCodes.getDefaultCode()
        } else {
            ServerRegions.RegionCodes.getCurrentCode()
        }
    }

    /**
     * For "opa_enable_pull" the fallback is the SDK pull switch as "true" or "false". For any
     * other name it is the caller's default. That fallback is then handed to the app's remote
     * config lookup.
     */
    override fun getOrDefault(paramName: String, defaultValue: String): String {
        val def = when (paramName) {
            // 透传现有的拉取开关
            "opa_enable_pull" -> {
                wwkk.sdkConfig().switches().enablePull().toString()
            }
            else -> {
                defaultValue
            }
        }

        // 使用应用中已有的远端参数值
        return wwkk.remoteConfig().getOrDefault(paramName, def)
    }

    override fun track(type: String, path: String, map: Map<String, Any>?) {
        // 打点为空，不进行处理
        if (map == null) return

        // 应用中的打点使用可变 Map，这里进行转换
        val properties = map.toMutableMap()

        wwkk.analytics().track(type, path, properties)
    }
}
