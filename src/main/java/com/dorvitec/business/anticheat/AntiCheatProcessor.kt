/*
 * Buffers touch-analysis records on disk and uploads them in batches to the server's anti-cheat
 * endpoint. Callers hand records to enqueueData, which posts them to a dedicated handler thread.
 * There writeDataFile serializes each record into its own timestamp-named file under
 * filesDir/anticheat. A Timer fires every 30 seconds and posts a check message to the same thread,
 * which groups the cached files into batches, deserializes and posts each batch, and deletes a
 * batch's files only after the server accepts it. Saving and uploading both run on that one
 * thread, so file writes, trims and deletions take turns, while the daily upload count and last
 * success time live in SettingsStore.
 */
package com.dorvitec.business.anticheat

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.format.DateUtils
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.gardavio.android.resource.ui.core.StringCipher
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.http.HttpClient
import com.dorvitec.business.utils.ApiServer
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class AntiCheatProcessor {

    /**
     * Single looper thread that runs every save and upload; it is started in init before its
     * looper is read, because a HandlerThread has no looper until start.
     */
    private val handlerThread = HandlerThread("anti-cheat")

    private val handler: CheatHandler
    private val gson: Gson
    /**
     * Set once by scheduleTimer, whose null check keeps a second call from starting another timer.
     */
    private var uploadTimer: Timer? = null
    /**
     * Counts HTTP calls that returned a response, whatever their status; only resetRequestCount
     * sets it back to zero.
     */
    private var requestCount: Int = 0

    init {
        handlerThread.start()
        val looper: Looper = handlerThread.looper
        handler = CheatHandler(looper)
        gson = GsonBuilder().disableHtmlEscaping().create()
        // scheduleTimer runs last because its task posts to handler, which must already be
        // assigned.
        scheduleTimer()
    }

    inner class CheatHandler(looper: Looper) : Handler(looper) {
        /**
         * Runs on handlerThread. A check uploads cached files when canUploadNow allows it, then
         * clears the tracker's moving flag whether or not anything was sent. A save writes the
         * record carried in msg.obj. Exceptions are printed here instead of escaping the looper.
         */
        override fun handleMessage(msg: Message) {
            try {
                val what = msg.what
                if (what == MSG_CHECK) {
                    if (canUploadNow()) {
                        uploadPendingFiles()
                    }
                    val tracker = MotionSensorTracker.getInstance()
                    if (tracker != null) {
                        tracker.resetMoving()
                    }
                } else if (what == MSG_SAVE) {
                    val data = msg.obj as AtData
                    writeDataFile(data)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns false only when three things hold at once: hasUploadQuotaLeft reports today's count
     * at DAILY_UPLOAD_LIMIT, requestCount has reached FAILURE_THRESHOLD, and NetworkUtils finds
     * the network unusable. Example: a count of 40 with requestCount 6 and no network gives false,
     * while a count of 39 gives true whatever the network state.
     */
    private fun canUploadNow(): Boolean {
        if (hasUploadQuotaLeft()) {
            if (requestCount >= FAILURE_THRESHOLD) {
                val application = wwkk.app().applicationContext
                if (!NetworkUtils.isUsable(application)) {
                    return false
                }
            }
        }
        return true
    }

    // Deletes the 1000 oldest cached records once more than 5000 are queued.
    @Synchronized
    private fun trimCacheFiles() {
        val cacheDir = getCacheDir(wwkk.app())
        val allFile = cacheDir.listFiles()
        if (allFile.size > 5000) {
            wwkk.analytics().record(
                AnalyticsEvents.prefix + "ANTI_CHEAT_REMOVE_SOME_CACHE_FILE",
                allFile.size
            )
            // Names are millisecond timestamps with equal digit counts, so File's path ordering
            // puts the oldest first and the loop removes those.
            allFile.sort()
            for (i in 0..999) {
                try {
                    allFile[i].delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // True once today's upload count has reached the daily limit; a new day resets the count.
    private fun hasUploadQuotaLeft(): Boolean {
        val lastUploadTime = SettingsStore.getInstance().getLong("anti_cheat_last_upload_success_time", 0L)
        val isToday = DateUtils.isToday(lastUploadTime)
        if (isToday) {
            val count = SettingsStore.getInstance().getInt("anti_cheat_upload_count_today", 0)
            wwkk.log("AntiCheatProcessor", "canUpload: upload_count_today " + count)
            if (count >= DAILY_UPLOAD_LIMIT) {
                return true
            }
        } else {
            // A last success on an earlier day, or none at all (time 0), clears the stored count,
            // so the first success today starts again from one.
            SettingsStore.getInstance().setInt("anti_cheat_upload_count_today", 0)
            return false
        }
        return false
    }

    /**
     * Walks the cache directory in listFiles order, adding files until isBatchFull trips. It then
     * uploads the batch without the file that tripped it and starts the next batch with that file.
     * Example: 250 small files go out as 100, 100 and a final 50. A file over MAX_BATCH_BYTES
     * trips the check on its own; the empty batch passed on is rejected by uploadBatch without a
     * request, and that file is later sent alone.
     */
    private fun uploadPendingFiles() {
        val context = wwkk.app()
        val cacheDir = getCacheDir(context)
        val allFile = cacheDir.listFiles()
        if (allFile == null || allFile.isEmpty()) {
            return
        }
        var batch = ArrayList<File>()
        wwkk.log("AntiCheatProcessor", "prepareUpload: total " + allFile.size)
        for (f in allFile) {
            batch.add(f)
            if (isBatchFull(batch)) {
                batch.remove(f)
                wwkk.log("AntiCheatProcessor", "prepareUpload: in " + batch.size)
                loadAndUpload(batch)
                batch = ArrayList()
                batch.add(f)
            }
        }
        wwkk.log("AntiCheatProcessor", "prepareUpload: out " + batch.size)
        // The directory was not empty, so this last batch holds at least one file.
        loadAndUpload(batch)
    }


    /**
     * Called only after the server accepts a batch; stamping today's time first keeps
     * hasUploadQuotaLeft from resetting the count that is then incremented.
     */
    private fun recordUploadSuccess() {
        SettingsStore.getInstance().setLong(
            "anti_cheat_last_upload_success_time",
            System.currentTimeMillis()
        )
        val count = SettingsStore.getInstance().getInt(
            "anti_cheat_upload_count_today",
            0
        ) + 1
        SettingsStore.getInstance().setInt("anti_cheat_upload_count_today", count)
    }

    /**
     * The first run comes one interval after construction, then every CHECK_INTERVAL_MS (30 s);
     * the Timer thread only posts MSG_CHECK, so the work itself happens on handlerThread.
     */
    private fun scheduleTimer() {
        if (uploadTimer != null) return
        val timer = Timer().also { uploadTimer = it }
        timer.schedule(object : TimerTask() {
            override fun run() {
                handler.sendEmptyMessage(MSG_CHECK)
            }
        }, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS)
    }

    /**
     * Full means more than MAX_FILES_PER_BATCH files (101) or more than MAX_BATCH_BYTES
     * (1,048,576) in total. The caller's removal of the last file therefore brings the batch back
     * under both limits, unless one file alone is over the byte limit. Sizes are summed again on
     * each call.
     */
    private fun isBatchFull(batch: ArrayList<File>?): Boolean {
        if (batch == null || batch.isEmpty()) return false
        val countExceeded = batch.size > MAX_FILES_PER_BATCH
        var totalBytes = 0L
        for (f in batch) totalBytes += f.length()
        val bytesExceeded = totalBytes > MAX_BATCH_BYTES
        return countExceeded || bytesExceeded
    }

    /**
     * Sends one batch and returns true only when the server answers HTTP 200 with a JSON body
     * whose error_code is 0. An empty list, a null client, another status, another code, a missing
     * error_code or any exception gives false.
     */
    private fun uploadBatch(records: ArrayList<AtData>?): Boolean {
        if (records == null || records.isEmpty()) return false
        val batchCopy = ArrayList(records)
        // Empties the caller's list after copying it, so only batchCopy holds the records from
        // here on.
        records.removeAll(batchCopy)
        val payload: MutableMap<String, Any?> = HashMap()
            payload["d"] = batchCopy
            payload["sx"] = Utils.getScreenWidth(wwkk.app()).toString() + ""
            payload["sy"] = Utils.getScreenHeight(wwkk.app()).toString() + ""
            val motionData = MotionSensorTracker.getInstance()
            val moving = motionData != null && motionData.isMoving()
            // is_move is "1" only when a tracker instance exists and reports movement.
            payload["is_move"] = if (moving) "1" else "0"
            payload["ag_ip"] = MotionSensorTracker.proxyAddress
            payload["bw"] = MotionSensorTracker.getDownstreamBandwidthKbps().toString() + ""
            payload["at_v"] = "1"
            val context = wwkk.app().applicationContext
            payload["app_v"] = Utils.getVersionCode(context).toString() + ""
            // Stays null when serialization or StringCipher throws; then the unencoded map is sent
            // as built above.
            var encoded: String? = null
            try {
                val raw = gson.toJson(payload)
                encoded = StringCipher.restore(raw)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Once encoded, only the encoded payload is sent.
            if (!android.text.TextUtils.isEmpty(encoded)) {
                payload.clear()
                payload["dt"] = encoded ?: ""
                payload["enc"] = "1"
            }
            val body = HashMap<String, Any?>()
            // The payload is serialized twice: first to a JSON string, which then becomes the
            // string value of data next to version v4 in the outer object.
            val dataJson = gson.toJson(payload)
            body["data"] = dataJson
            body["version"] = "v4"
            val bodyStr = gson.toJson(body)
            val mediaType = MediaType.parse(JSON_MEDIA_TYPE)
            val requestBody = RequestBody.create(mediaType, bodyStr)
            // The address is scheme, host, a colon, the port chosen by ApiServer.isHttps, then
            // /b/anticheat.
            val url = ApiServer.getScheme() + ApiServer.host + ":" + ApiServer.getPort(ApiServer.isHttps) + UPLOAD_PATH
            val requestBuilder = Request.Builder()
                .url(url)
                .post(requestBody)
            val authToken = wwkk.authToken()
            if (!android.text.TextUtils.isEmpty(authToken)) {
                requestBuilder.addHeader("Cookie", "auth_token=" + authToken)
            }
            var httpClient: OkHttpClient? = null
            httpClient = HttpClient.getClient()
            if (httpClient == null) {
                logUploadFailure("OkHttpClient is null")
                return false
            } else {
                val call = httpClient.newCall(requestBuilder.build())
                try {
                    val response = call.execute()
                    // Incremented before the status is checked, so an error response also moves
                    // canUploadNow toward its network check.
                    requestCount++
                    val respBody = response.body()
                    if (response.code() == 200 && respBody != null) {
                        // string() reads the whole body; getInt throws JSONException when
                        // error_code is missing or not numeric, and that is reported as a failure
                        // below.
                        val result = JSONObject(respBody.string())
                        val errorCode = result.getInt("error_code")
                        if (errorCode == 0) {
                            return true
                        } else {
                            logUploadFailure("error_code: $errorCode")
                        }
                    } else {
                        logUploadFailure("response_code: ${response.code()}")
                        respBody?.close()
                    }
                } catch (e: IOException) {
                    logUploadFailure("IOException")
                    e.printStackTrace()
                } catch (e: JSONException) {
                    logUploadFailure("JSONException")
                    e.printStackTrace()
                } catch (e: Exception) {
                    logUploadFailure("Exception")
                    e.printStackTrace()
                }
            }
        return false
    }

    fun enqueueData(data: AtData?) {
        // Drops a null record or one whose mes is null; anything else is posted as MSG_SAVE, so
        // the disk write happens on handlerThread in posting order.
        if (data?.mes == null) return
        val msg = handler.obtainMessage(MSG_SAVE, data)
        handler.sendMessage(msg)
        if (wwkk.isDebug()) {
            Log.i("AntiCheatProcessor", "saveData: $data")
        }
    }

    private fun logUploadFailure(reason: String) {
        if (wwkk.isDebug()) {
            Log.i("AntiCheatProcessor", "onUploadFailed: $reason")
        }
    }

    private fun writeDataFile(data: AtData) {
        // While today's count is at DAILY_UPLOAD_LIMIT the record is discarded rather than cached;
        // otherwise the cache is trimmed before the new file is added.
        if (hasUploadQuotaLeft()) return
        trimCacheFiles()
        var oos: ObjectOutputStream? = null
        try {
            val context = wwkk.app()
            val dir = getCacheDir(context)
            // Each record gets its own file, written with Java serialization, which loadAndUpload
            // later reads back.
            oos = ObjectOutputStream(FileOutputStream(createUniqueFile(dir)))
            oos.writeObject(data)
            oos.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (oos != null) {
                try {
                    oos.close()
                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                }
            }
        }
    }

    fun resetRequestCount() {
        // Setting it below FAILURE_THRESHOLD makes canUploadNow return true again without
        // consulting the network.
        requestCount = 0
    }

    /**
     * Files that fail to open or deserialize are skipped but remain in files, so a successful
     * upload deletes them along with the rest; after a failed upload every file is kept for the
     * next check.
     */
    private fun loadAndUpload(files: ArrayList<File>) {
        val toUpload: ArrayList<AtData> = ArrayList()
        for (f in files) {
            var ois: ObjectInputStream? = null
            try {
                ois = ObjectInputStream(FileInputStream(f))
                val obj = ois.readObject()
                toUpload.add(obj as AtData)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } finally {
                if (ois != null) {
                    try {
                        ois.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
        if (uploadBatch(toUpload)) {
            recordUploadSuccess()
            for (file in files) {
                try {
                    file.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // Names the file after the current time, stepping back one millisecond while the name is taken.
    private fun createUniqueFile(dir: File): File {
        var stamp = System.currentTimeMillis()
        var file: File
        while (true) {
            file = File(dir, stamp.toString())
            if (!file.exists()) break
            stamp--
        }
        return file
    }

    private fun getCacheDir(context: Context): File {
        // Created on first use; trimCacheFiles and uploadPendingFiles list everything in this
        // folder without filtering.
        val dir = File(context.filesDir, CACHE_DIR_NAME)
        if (!dir.exists()) dir.mkdir()
        return dir
    }

    companion object {
        private const val UPLOAD_PATH = "/b/anticheat"
        private const val CACHE_DIR_NAME = "anticheat"
        private const val MSG_CHECK = 1
        private const val MSG_SAVE = 2
        private const val JSON_MEDIA_TYPE = "application/json"
        private const val MAX_FILES_PER_BATCH = 100
        /**
         * 1 MiB, that is 1,048,576 bytes.
         */
        private const val MAX_BATCH_BYTES = 1024 * 1024
        private const val CHECK_INTERVAL_MS = 30 * 1000L
        /**
         * Successful uploads allowed per day; reaching it stops new records being cached and makes
         * canUploadNow look at the network.
         */
        private const val DAILY_UPLOAD_LIMIT = 40

        /**
         * Compared with requestCount in canUploadNow.
         */
        private const val FAILURE_THRESHOLD = 6
    }
}
