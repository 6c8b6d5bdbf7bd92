/*
 * Base OkHttp interceptor that lets subclasses rewrite each request before it is sent and reports
 * network start and end events around the call. GET and DELETE requests go to signQuery, POST
 * requests go to signBody, and other methods pass through unchanged. The possibly rewritten
 * request is the one both proceeded and reported, with the same URL and method in both events.
 */
package com.daltedex.library.network;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.daltedex.library.analytics.EventReporter;

public abstract class BaseRequestInterceptor<R extends BaseRequestInterceptor> implements Interceptor {


    public BaseRequestInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        //Get版本
        if (request.method().equals("GET") || request.method().equals("DELETE")) {
            HttpUrl httpUrl = request.url();
            String oldUrl = httpUrl.url().toString();
            httpUrl = HttpUrl.parse(stripQuery(oldUrl));
            request = signQuery(request);
        }
        //Post版本
        else if (request.method().equals("POST")) {
            HttpUrl httpUrl = request.url();
            request = signBody(request);
        }

        // The reported URL is the rewritten one, including any parameters the subclass added.
        String url = request.url().toString();
        // 网络打点-开始
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("event", "start_request");
        params.put("url", url);
        params.put("request_method", request.method());
        EventReporter.INSTANCE.reportPath("path_network", params);

        // If proceed throws, the exception propagates and no end event is reported.
        Response response = chain.proceed(request);

        // 网络打点-结束
        params = new HashMap<>(4);
        params.put("event", "end_request");
        params.put("url", url);
        params.put("request_method", request.method());
        EventReporter.INSTANCE.reportPath("path_network", params);
        return response;
    }

    public abstract Request signQuery(Request request) throws UnsupportedEncodingException;

    public abstract Request signBody(Request request) throws UnsupportedEncodingException;

    public String stripQuery(String aUrl) {
        // 去掉问号后面的参数
        if (!"".equals(aUrl) && aUrl.contains("?")) {
            aUrl = aUrl.substring(0, aUrl.indexOf('?'));
        }
        return aUrl;
    }
}
