/*
 * Single shared source of Retrofit Api instances for two OkHttp clients, one for general calls and
 * one for bind calls, both with identical settings and one connection pool. Each getter first
 * rebuilds the SSL factory from the recorder's trust data, clearing clients and Api objects when
 * it changes, then recreates a missing client, then drops cached Api objects if the server URL
 * changed, and only then builds a Retrofit instance if none is cached. Both getters are
 * synchronized, which serializes this rebuild sequence.
 */
package com.cloud.opa.tasks;

import com.cloud.basic.network.SslUtils;
import com.cloud.basic.thread.NetworkInterceptor;
import com.cloud.push.OpaManager;
import com.cloud.opa.push.PushChannels;
import com.fenreto.i.Api;
import com.fenreto.p.TrustMeta;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 持有各类api
 */
public class ApiProvider {
    private OkHttpClient client;
    private Api api;
    private Api bindApi;
    private OkHttpClient bindClient;
    /**
     * Starts empty, so the first getter call always counts as a URL change and clears both Api
     * fields.
     */
    private String baseUrl = "";
    private static class InstanceHolder {
        private static ApiProvider instance = new ApiProvider();
    }

    private SSLSocketFactory sslSocketFactory = null;

    private TrustManager trustManager = null;

    private ConnectionPool connectionPool;
    private ApiProvider(){
        if(connectionPool == null){
            // Keeps up to 15 idle connections for 5 minutes; every client built here shares this
            // pool, so rebuilding a client keeps its open connections.
            connectionPool = new ConnectionPool(15, 5, TimeUnit.MINUTES);
        }
    }

    public static ApiProvider getInstance() {
        return ApiProvider.InstanceHolder.instance;
    }

    private OkHttpClient buildClient(){
        OkHttpClient.Builder builder =  new OkHttpClient.Builder()
                .connectTimeout(7000, TimeUnit.MILLISECONDS)
                .readTimeout(7000, TimeUnit.MILLISECONDS)
                .addInterceptor(new NetworkInterceptor())
                .retryOnConnectionFailure(true);

        SSLSocketFactory sslFactory = sslSocketFactory;
        // The custom SSL factory is applied only with an X509 trust manager; otherwise the client
        // uses the platform default.
        if (sslFactory != null && trustManager instanceof X509TrustManager){
            builder.sslSocketFactory(sslFactory, (X509TrustManager) trustManager );
        }
        builder.connectionPool(connectionPool);

        return builder.build();
    }

    public synchronized Api getApi() throws Exception {
        refreshSslFactory();

        ensureClient();

        refreshBaseUrl();

        if (api != null){
            return api;
        }

        String serverUrl = PushChannels.getServerUrl();
        api = new Retrofit.Builder()
                .client(client)
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);

        return api;
    }

    public synchronized Api getBindApi() throws SSLException{

        refreshSslFactory();

        ensureBindClient();

        refreshBaseUrl();

        if (bindApi != null){
            return bindApi;
        }

        String serverUrl = PushChannels.getServerUrl();
        bindApi = new Retrofit.Builder()
                .client(bindClient)
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);

        return bindApi;
    }

    private void ensureClient(){
        if (client == null){
            synchronized (this){
                if (client == null){
                    client = buildClient();
                }
            }
        }
    }

    private void refreshSslFactory() throws SSLException {
        TrustMeta trustMeta = OpaManager.getRecorder().getTrustMeta();

        SSLSocketFactory socketFactory = SslUtils.createSocketFactory(trustMeta, true);

        // No custom factory before or now, so there is nothing to invalidate.
        if (socketFactory==null && sslSocketFactory==null){
            return;
        }

        // A factory that turned null or differs by equals resets both clients and both Api
        // objects, so the next build picks up the new trust settings.
        if (socketFactory==null || (!socketFactory.equals(sslSocketFactory))){
            sslSocketFactory = socketFactory;
            trustManager = SslUtils.getTrustManager(trustMeta);
            client = null;
            bindClient = null;
            api = null;
            bindApi = null;
        }
    }

    private void refreshBaseUrl() {
        String newServerUrl = PushChannels.getServerUrl();
        // Example: if the server URL changes from one host to another, both Api objects are
        // dropped but the clients stay, so only Retrofit is rebuilt.
        if (!baseUrl.equals(newServerUrl)){
            baseUrl = newServerUrl;
            api = null;
            bindApi = null;
        }
    }

    private void ensureBindClient(){
        if (bindClient == null){
            synchronized (this){
                if (bindClient == null){
                    bindClient = buildClient();
                }
            }
        }
    }
}
