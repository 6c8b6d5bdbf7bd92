// Stand-in for RetrofitUrlManager 1.4 (me.jessyan.retrofiturlmanager), which Maven Central does
// not serve.
package me.jessyan.retrofiturlmanager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The library swaps a request's base URL by a "Domain-Name" header (no service in the app declares
 * one) or, once a global domain is set, for every request: scheme, host and port then come from
 * the global domain, path and query stay the request's own. Until then each request keeps its URL.
 */
public final class RetrofitUrlManager {

    private static final RetrofitUrlManager INSTANCE = new RetrofitUrlManager();

    private RetrofitUrlManager() {
    }

    public static RetrofitUrlManager getInstance() {
        return INSTANCE;
    }

    private volatile HttpUrl globalDomain;

    /** Sends every request of the clients built through [with] to this base URL; a URL that does not parse is ignored. */
    public void setGlobalDomain(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed != null) {
            globalDomain = parsed;
        }
    }

    public HttpUrl getGlobalDomain() {
        return globalDomain;
    }

    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl domain = globalDomain;
            if (domain != null) {
                HttpUrl url = request.url().newBuilder()
                        .scheme(domain.scheme()).host(domain.host()).port(domain.port()).build();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        });
    }
}
