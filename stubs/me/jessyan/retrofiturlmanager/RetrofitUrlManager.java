// Stand-in for RetrofitUrlManager 1.4 (me.jessyan.retrofiturlmanager), which Maven Central does
// not serve.
package me.jessyan.retrofiturlmanager;

import okhttp3.OkHttpClient;

/**
 * The library swaps a request's base URL by a "Domain-Name" header. No service in the app
 * declares that header and no domain is registered, so every request keeps its own URL and the
 * client builder is returned as given.
 */
public final class RetrofitUrlManager {

    private static final RetrofitUrlManager INSTANCE = new RetrofitUrlManager();

    private RetrofitUrlManager() {
    }

    public static RetrofitUrlManager getInstance() {
        return INSTANCE;
    }

    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder;
    }
}
