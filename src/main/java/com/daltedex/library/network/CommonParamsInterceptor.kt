/*
 * Rewrites every outgoing POST body as JSON, with common campaign and time zone fields merged in.
 * intercept reads the body into a string with bodyToString, parses it into a map and copies it
 * into an ordered map. It then adds the extra keys and swaps in a new UTF-8 JSON body. Requests
 * with any other method pass through untouched.
 */
package com.daltedex.library.network

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.adapter2.ObjectTypeAdapter
import com.daltedex.library.utils.DateUtils2
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import java.io.IOException
import java.util.LinkedHashMap

internal class CommonParamsInterceptor: Interceptor {

    companion object

    /**
     * Returns "" when the body is null, since nothing is written to the buffer, or when writing
     * fails with IOException.
     */
    private fun bodyToString(request: RequestBody?): String {
        try {
            val buffer = Buffer()
            request?.writeTo(buffer)
            return buffer.readUtf8()
        } catch (e: IOException) {
            return ""
        }
    }

    // Adds the common campaign and time zone parameters to JSON POST bodies
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        if ("POST" == request.method()) {
            // Any failure in this block leaves the request as the caller built it. One example is
            // a body that is not a JSON object.
            try {
                val json = bodyToString(request.body())
                val gsonBuilder = GsonBuilder().apply {
                    registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, ObjectTypeAdapter())
                }
                val gson = gsonBuilder.create()
                val map = gson.fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>() {}.type)
                // LinkedHashMap keeps the caller's key order and can be changed. A null parse
                // result leaves it empty, so the new body then holds only the added fields.
                val finallyMap = LinkedHashMap<String, Any>()
                map?.entries?.forEach {
                    finallyMap[it.key] = it.value
                }

                // A null id counts as 0 and adds nothing. A nonzero id replaces any campaign_bid
                // the caller set, unlike the three keys below, which are only filled in when
                // absent.
                var bid: Long = CampaignConfig.getBookIdOutsideSpecialRange() ?: 0
                if(bid != 0L){
                    finallyMap["campaign_bid"] = bid
                }
                if(!finallyMap.containsKey("campaign")) {
                    finallyMap["campaign"] = CampaignConfig.campaignInfo
                }
                if(!finallyMap.containsKey("time_zone")) {
                    finallyMap["time_zone"] = DateUtils2.gmtOffsetString
                }
                if(!finallyMap.containsKey("media_source")) {
                    finallyMap["media_source"] = CampaignConfig.mediaSource
                }
                val requestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        gson.toJson(finallyMap)
                )
                builder.method(request.method(), requestBody)
            } catch (e: Exception) {
                //do nothing
            }
        }
        return chain.proceed(builder.build())
    }
}
