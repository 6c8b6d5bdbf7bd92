/*
 * Checks the request pipeline against a local server. Setup stores the server's URL as the current
 * host and builds an OkHttp client with the common parameter interceptor followed by the signing
 * interceptor. On that host it builds a Retrofit instance with Gson and RxJava 2 adapters. The
 * echo test reads back the body and query the server received, and the credentials test calls the
 * upload service and checks the code and token it gets back.
 */
package com.daltedex.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.net.model.BaseResponse;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.uploadlibrary.api.OSSService;
import com.daltedex.uploadlibrary.entity.RespTSTCredentials;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import server.AppServer;

/** Requests go to the host held in the stored setting, carrying the common parameters and a signature. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class NetworkJobTest {

    interface EchoService {
        /**
         * POSTs a raw body to a path the server records, so the test can read back exactly what
         * was sent.
         */
        @POST("novelHub/baselib/echo")
        Observable<ResponseBody> post(@Body RequestBody body);
    }

    private final AppServer server = new AppServer();
    private Retrofit retrofit;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server on a free port.
        server.start(0);
        // the host is a setting: point it at the loopback server
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        // Interceptors run in the order they are added, so the signing interceptor sees the
        // request after the common parameters have been added.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new CommonParamsInterceptor())
                .addInterceptor(new SignInterceptor())
                .build();
        // The base URL is read from the setting just stored, so every call here goes to the local
        // server.
        retrofit = new Retrofit.Builder()
                .baseUrl(AppHostUrlManager.INSTANCE.getCurrentHost())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void postCarriesCommonParamsAndSignature() {
        RequestBody json = RequestBody.create(MediaType.parse("application/json"), "{\"page\":2}");
        // blockingFirst waits for the reply, so the server has recorded the request by the next
        // line.
        retrofit.create(EchoService.class).post(json).blockingFirst();

        AppServer.Received sent = server.requests("novelHub/baselib/echo").get(0);
        JsonObject body = sent.json().getAsJsonObject();
        assertEquals(2, body.get("page").getAsInt());
        // The common parameters are merged into the JSON body beside the caller's page field.
        assertTrue(body.has("time_zone") && body.has("media_source") && body.has("campaign"));
        // Version, timestamp, language and signature travel as query parameters.
        for (String key : new String[]{"_sv", "_ts", "lang", "_sign"}) {
            assertTrue(key, sent.query.containsKey(key));
        }
    }

    @Test
    public void uploadCredentialsRefusedWhenStorageServerHasNone() {
        BaseResponse<RespTSTCredentials> answer =
                retrofit.create(OSSService.class).getSTSCredentials("token-1", "1").blockingFirst();
        // The call yields a response rather than an error, and its code is checked as received.
        assertEquals(50300, answer.getCode());
        // The token argument is sent as the _token query parameter.
        assertEquals("token-1", server.requests("hiReader/api/sts/credentials").get(0).query.get("_token").get(0));
    }
}
