package com.daltedex.library.network

import com.daltedex.library.core.AppHostUrlManager
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ShadowMMKV
import com.daltedex.uploadlibrary.api.OSSService
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import server.AppServer

/** Requests go to the host held in the stored setting, carrying the common parameters and a signature. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMMKV::class], instrumentedPackages = ["com.tencent.mmkv"])
class NetworkJobTest {

    interface EchoService {
        @POST("novelHub/baselib/echo")
        fun post(@Body body: RequestBody): Observable<ResponseBody>
    }

    private val server = AppServer()
    private lateinit var retrofit: Retrofit

    @Before
    fun setUp() {
        server.start(0)
        // the host is a setting: point it at the loopback server
        PreferenceStore.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl())
        val client = OkHttpClient.Builder()
            .addInterceptor(CommonParamsInterceptor())
            .addInterceptor(SignInterceptor())
            .build()
        retrofit = Retrofit.Builder()
            .baseUrl(AppHostUrlManager.getCurrentHost())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun postCarriesCommonParamsAndSignature() {
        val json = RequestBody.create(MediaType.parse("application/json"), "{\"page\":2}")
        retrofit.create(EchoService::class.java).post(json).blockingFirst()

        val sent = server.requests("novelHub/baselib/echo").single()
        val body = sent.json().asJsonObject
        assertEquals(2, body.get("page").asInt)
        assertTrue(body.has("time_zone") && body.has("media_source") && body.has("campaign"))
        assertTrue(listOf("_sv", "_ts", "lang", "_sign").all { sent.query.containsKey(it) })
    }

    @Test
    fun uploadCredentialsRefusedWhenStorageServerHasNone() {
        val answer = retrofit.create(OSSService::class.java).getSTSCredentials("token-1", "1").blockingFirst()
        assertEquals(50300, answer.code)
        assertEquals("token-1", server.requests("hiReader/api/sts/credentials").single().query["_token"]?.first())
    }
}
