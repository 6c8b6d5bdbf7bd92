/*
 * Supplies the values an ActivateAssist base asks for during activation: channel, product server
 * address, app name, identifiers, debug flag, carrier code and a list of extra parameters. Most
 * getters read directly from wwkk, DeviceIdentifier or utility objects. getExtraParams also reads
 * the GAID that GaidUpload holds in memory and writes it back to GaidUpload's settings key, so its
 * gaid value is empty until GaidUpload has fetched advertising info.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import com.cloud.sdk.activate.ActivateAssist
import com.cloud.sdk.activate.ExtraParam
import com.cloud.sdk.device.DeviceIdentifier
import com.fenreto.p.TrustMeta
import com.dorvitec.business.utils.ApiServer
import com.dorvitec.business.utils.CarrierInfo
import com.dorvitec.business.utils.MetaData
import com.dorvitec.business.utils.TrustMetaHolder
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

internal class ActivateInfoProvider(private val mContext: Context) : ActivateAssist() {

    override fun getChannelCode(): String = wwkk.channelCode()

    /**
     * The product id is the server the GAID upload is sent to, with its scheme and port
     * (ActivateRequest takes a full address, so a setting may name http://host:port).
     */
    override fun getProductId(): String =
        ApiServer.host?.takeIf { it.isNotEmpty() }?.let { ApiServer.getScheme() + it + ":" + ApiServer.getPort(ApiServer.isHttps) } ?: ""

    override fun getAppName(): String = wwkk.appInfo().appName

    override fun getRecommendChannel(): String = wwkk.recommendChannel()

    override fun getTrustMeta(): TrustMeta? = TrustMetaHolder.get()

    override fun getUuid(): String = DeviceIdentifier.getUUID(mContext)

    override fun isDebugMode(): Boolean = wwkk.isDebug()

    override fun getIdentifier(): String = Utils.getIdentifier(mContext)

    /**
     * Builds three name/value pairs in a fixed order: package_name, meta_data (the JSON string
     * from MetaData.toJson) and gaid; a new list is created on each call.
     */
    override fun getExtraParams(): MutableList<ExtraParam> {
        val list = mutableListOf<ExtraParam>()

        list.add(
            ExtraParam().also {
                it.name = "package_name"
                it.value = wwkk.app().packageName
            }
        )

        val metaData = MetaData.toJson(wwkk.app().applicationContext)
        list.add(
            ExtraParam().also {
                it.name = "meta_data"
                it.value = metaData
            }
        )

        // Empty when no advertising info has been fetched yet, when the info has no id, or when
        // limit-ad-tracking is on.
        val gaid = GaidUpload.getGaid()
        list.add(
            ExtraParam().also {
                it.name = "gaid"
                it.value = gaid
            }
        )

        // Stores this value under the same settings key that GaidUpload.checkGaidChange compares
        // against, so a later check with the same GAID returns -2 and no upload is made for it.
        GaidUpload.saveGaid(gaid)

        return list
    }

    override fun getAndroidId(): String =
        DeviceIdentifier.getAndroidId(wwkk.app().applicationContext)

    override fun getContext(): Context {
        return mContext
    }

    override fun getMnc(): String {
        return CarrierInfo.getSimOperator(wwkk.app())
    }
}
