/*
 * Signs outgoing GET, DELETE and POST requests by appending _sv, _ts, lang and _sign query
 * parameters. signRequest collects the existing query parameters, the version, a timestamp in
 * seconds and the language into a sorted map, then builds "path&key=value&..." from them. It
 * prefixes the method and adds the body text of JSON POSTs. That string goes through
 * EasterEgg.sign or signPurchase, is Base64-encoded and trimmed. Three path prefixes select
 * signPurchase and also add an auth_token cookie. URLs containing a fixed host marker pass through
 * unsigned.
 */
package com.daltedex.library.network;

import android.util.Base64;

import com.daltedex.library.adjust.LanguageManager;
import com.daltedex.library.app.AppConfig;
import com.daltedex.library.core.EasterEgg;
import com.dorvitec.business.wwkk;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/**
 * 对请求进行签名
 */
public class SignInterceptor extends BaseRequestInterceptor<SignInterceptor> {

    /**
     * Cookie prefix; the token from wwkk.INSTANCE.getAuthToken() is appended after it.
     */
    private String authTokenPrefix = "auth_token=";
    /**
     * These keys are put into the signed map and, with the same values, onto the outgoing URL, so
     * the URL carries exactly the values that were signed.
     */
    private String svKey = "_sv";
    private String version = "v1";
    private String timestampKey = "_ts";
    private String langKey = "lang";

    public SignInterceptor() {
        super();
    }

    private Request signRequest(Request request) {
        String method = request.method();
        HttpUrl httpUrl = request.url();
        Request.Builder requestBuilder = request.newBuilder();
        if (httpUrl.url().toString().contains("cdn.app.example ")) {
            return request;
        }
        // Whole seconds, e.g. 1000123 ms becomes "1000".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        SortedMap<String, Object> map = new TreeMap<>();

        // 将queryParam加到map里面
        String params;
        // A name with one value is stored as a String and a name with several values as a List. A
        // name whose first value is absent, as in "?flag", is skipped.
        for (String name : httpUrl.queryParameterNames()) {
            params = httpUrl.queryParameter(name);
            List<String> values = httpUrl.queryParameterValues(name);
            if (params == null) {
                continue;
            } else if (values.size() == 1) {
                map.put(name, params);
            } else {
                map.put(name, values);
            }
        }
        //添加签名的一部分参数
        map.put(svKey, version);
        map.put(timestampKey, timestamp);
        String languageType = LanguageManager.INSTANCE.getLanguageTypeOrDefault();
        map.put(langKey, languageType);

        // 构造待签名的string,格式:method&路径&query参数&
        String sigString = buildSignString(map, extractPath(stripQuery(httpUrl.url().toString())));
        // Non-POST requests and non-JSON bodies still contribute the empty marker "&json=".
        String bodyString = "&json=";
        //支持Post请求
        if (method.equals("POST")) {
            RequestBody requestBody = request.body();
            if (requestBody != null) {
                MediaType mediaType = requestBody.contentType();
                if (mediaType != null) {
                    if (Objects.equals(mediaType.subtype(), "json")) {
                        bodyString = bodyToString(requestBody);
                        bodyString = "&json=" + bodyString;
                    }
                }
            }
        }
        // The signed string begins with the path, so this is a path-prefix test. A match selects
        // signPurchase and adds the cookie.
        boolean isPDFUploadCapture = sigString.startsWith("/a/api/s") || sigString.startsWith("/a/api/go") || sigString.startsWith("/i/auth");
        String authToken;
        if (isPDFUploadCapture) {
            authToken = wwkk.INSTANCE.getAuthToken();
            requestBuilder.addHeader("Cookie", authTokenPrefix + authToken);
        }
        //url路径映射
        if (sigString.startsWith("/hiReader")) {
            sigString = sigString.replaceFirst("/hiReader", "/doReader");
        }
        //base64编码
        String sign = method
                + "&"
                + sigString
                + bodyString
                + "&";

        // For the example above, the input is "GET&/p&_sv=v1&_ts=T&a=1&lang=L&x=2&json=&".
        // getBytes uses the default charset.
        if (isPDFUploadCapture) {
            sign = Base64.encodeToString(EasterEgg.signPurchase(sign).getBytes(), Base64.NO_PADDING);
        } else {
            sign = Base64.encodeToString(EasterEgg.sign(sign).getBytes(), Base64.NO_PADDING);
        }

        // Without NO_WRAP the Android encoder ends its output with a newline, so this cut removes
        // that newline plus the last encoded character. Test mode then removes two more
        // characters.
        sign = sign.substring(0, sign.length() - 2);
        //测试模式下再去掉2位
        if (AppConfig.INSTANCE.isTestMode()) {
            sign = sign.substring(0, sign.length() - 2);
        }
        //重新构造url
        request = requestBuilder.url(
                httpUrl.newBuilder()
                        .addQueryParameter(svKey, version)
                        .addQueryParameter(timestampKey, timestamp)
                        .addQueryParameter(langKey, languageType)
                        .addQueryParameter("_sign", sign)
                        .build()
        ).build();
        // addQueryParameter appends, so the four parameters follow the original query and any
        // existing values of the same names remain.
        return request;
    }

    /**
     * GET, DELETE and POST all take the same signing path.
     */
    @Override
    public Request signQuery(Request request) {
        return signRequest(request);
    }

    @Override
    public Request signBody(Request request) {
        return signRequest(request);
    }

    /**
     * Sorts the keys, then joins "key=value" pairs after accumulateString with '&', repeating the
     * key once for each value in a list, and drops the final '&'. Values that are neither String
     * nor List are skipped. An empty map returns the path unchanged.
     */
    private String buildSignString(Map<String, Object> map, String accumulateString) {
        if (map == null || map.size() == 0) {
            return accumulateString;
        }
        Set<String> keySet = map.keySet();
        //将set里的key排序
        List<String> list = new ArrayList<>(keySet);
        Collections.sort(list);
        StringBuilder sb = new StringBuilder(accumulateString);
        // 构造待签名的string,格式:path&key1=value1&key2=value2&...
        sb.append("&");
        for (int i = 0; i < list.size(); i++) {
            Object valueObject = map.get(list.get(i));
            if (valueObject != null) {
                if (valueObject instanceof String) {
                    sb.append(list.get(i));
                    sb.append("=");
                    sb.append(valueObject);
                    sb.append("&");
                } else if (valueObject instanceof List) {
                    List<String> values = (List<String>) valueObject;
                    for (String value : values) {
                        sb.append(list.get(i));
                        sb.append("=");
                        sb.append(value);
                        sb.append("&");
                    }
                }
            }
        }
        String tmp = sb.toString();
        //把最后的&去掉
        if (tmp.endsWith("&")) {
            tmp = tmp.substring(0, tmp.length() - 1);
        }
        return tmp;
    }

    /**
     * Returns only the path of the URL, or an empty string if the URL cannot be parsed.
     */
    private String extractPath(String aUrl) {
        //抽取出path
        String path = "";
        try {
            URL url = new URL(aUrl);
            path = url.getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Copies the body into an okio Buffer and decodes it with the content type's charset,
     * defaulting to UTF-8. On IOException it returns an empty string, leaving the marker as
     * "&json=".
     */
    private String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            Charset charset = Charset.forName("UTF-8");
            MediaType contentType = request.contentType();
            if (contentType != null) {
                charset = contentType.charset(Charset.forName("UTF-8"));
            }
            return buffer.readString(charset);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
