/*
 * Configures an OkHttp builder's TLS from the TrustMeta held by TrustMetaHolder. It builds a
 * socket factory and an X509 trust manager from it with SslUtils. The Boolean result reports
 * failure only when TrustMeta is present and one of the two cannot be made.
 */
package com.dorvitec.business.utils

import com.cloud.basic.network.SslUtils
import com.fenreto.p.TrustMeta
import okhttp3.OkHttpClient
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * 将 TrustMeta 转换为 OkHttp 的 SSL 配置。
 */
object SslConfigurator {
    /**
     * 返回是否配置成功。TrustMeta 为空时视为跳过 SSL 设置。
     */
    fun applySsl(builder: OkHttpClient.Builder): Boolean {
        // With no TrustMeta the builder is left untouched and the call counts as success.
        if (TrustMetaHolder.instance.trustMeta == null) return true
        var factory: SSLSocketFactory? = null
        var trustManager: X509TrustManager? = null
        val trustMeta: TrustMeta? = TrustMetaHolder.instance.trustMeta
        if (trustMeta != null) {
            // An SSLException while creating the factory fails the call before the builder is
            // touched.
            factory = try {
                SslUtils.createSocketFactory(trustMeta, true)
            } catch (e: SSLException) {
                return false
            }
            val tm: TrustManager? = SslUtils.getTrustManager(trustMeta)
            // A trust manager that is not X509 leaves trustManager null, so the check below
            // returns false.
            if (tm is X509TrustManager) {
                trustManager = tm
            }
        }
        if (factory == null || trustManager == null) return false
        // OkHttp's sslSocketFactory overload takes both the factory and its matching trust
        // manager, so both must be present.
        builder.sslSocketFactory(factory, trustManager)
        return true
    }
}
