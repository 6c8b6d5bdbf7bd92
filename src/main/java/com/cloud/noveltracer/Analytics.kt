package com.cloud.noveltracer

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * Sends the reading log to its collector: reading/listening events to [NtuConfig.reportUrl], search
 * events to [NtuConfig.searchUrl]. Each event is POSTed as one JSON object from a background
 * thread, in order; an event that fails to send is dropped, so an unreachable collector holds up no later event.
 */
class Analytics private constructor() {

    private class Pending(val url: String, val body: String)

    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "ntu-report").apply { isDaemon = true } }
    private val pending = ConcurrentLinkedQueue<Pending>()

    fun track(event: Map<String, Any?>) = enqueue(NtuConfig.reportUrl, event)

    fun trackSearch(event: Map<String, Any?>) = enqueue(NtuConfig.searchUrl, event)

    private fun enqueue(url: String, event: Map<String, Any?>) {
        pending.add(Pending(url, JSONObject(event).toString()))
        executor.execute { flush() }
    }

    private fun flush() {
        while (true) {
            val next = pending.poll() ?: return
            post(next)
        }
    }

    private fun post(p: Pending): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(p.url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(p.body.toByteArray(Charsets.UTF_8)) }
            conn.responseCode in 200..299
        } catch (e: Exception) {
            logDebug("NtuAnalytics", "report failed: $e")
            false
        } finally {
            conn?.disconnect()
        }
    }

    companion object {
        val instance: Analytics by lazy { Analytics() }
    }
}
