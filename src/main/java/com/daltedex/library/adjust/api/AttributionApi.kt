/*
 * Requests the self-attribution result over Retrofit, building the full GET url with the user
 * token and an expiry value as an encoded query string.
 */
package com.daltedex.library.adjust.api

import com.daltedex.library.bean.SelfAttributionResp
import com.daltedex.library.network.RetrofitClient
import com.dorvitec.business.wwkk
import io.reactivex.Observable
import java.net.URLEncoder

object AttributionApi {
    private val apiService = RetrofitClient.mRetrofit.create(CampApiService::class.java)

    fun fetchSelfAttribution(): Observable<SelfAttributionResp> {
        // A null token is sent as an empty value rather than omitted.
        val params = mapOf(
            "token" to wwkk.token.orEmpty(),
            "expired" to "3",
        )
        val url = buildUrl("https://ap.hifreefiction.com/q/attribution", params)
        return apiService.getSelfAttribution(url)
    }

    /**
     * URLEncoder uses form encoding, so a space becomes "+"; keys are not encoded.
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun buildUrl(base: String, params: Map<String, String>): String {
        val query = params.entries.joinToString("&") { entry ->
            "${entry.key}=${urlEncode(entry.value)}"
        }
        // Appends with & when the base already carries a query, e.g. "base?a=1" becomes
        // "base?a=1&token=...".
        return if (base.contains("?")) {
            "$base&$query"
        } else {
            "$base?$query"
        }
    }
}
