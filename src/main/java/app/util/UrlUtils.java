/*
 * Android Uri helpers that rebuild URL strings by dropping a query parameter, replacing host and
 * port or appending a parameter, plus a random alphanumeric generator. Each parses with Uri.parse
 * and returns a new string.
 */
package app.util;

import android.net.Uri;

import java.util.Random;
import java.util.Set;

public class UrlUtils {
    /**
     * Picks len characters from 62 letters and digits with java.util.Random; len of 0 or less
     * gives an empty string.
     */
    public static String randomString(int len) {
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        String value = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0;i< len;i++) {
            builder.append(value.charAt(random.nextInt(value.length())));
        }
        return builder.toString();
    }

    public static String removeQueryParameter(String urlString, String paramName) {
        Uri uri = Uri.parse(urlString);
        // 获取所有查询参数
        Set<String> queryNames = uri.getQueryParameterNames();
        // Names come back once each and getQueryParameter returns only the first decoded value, so
        // repeats collapse: removing b from a=1&a=2&b=3 leaves a=1.
        Uri.Builder builder = uri.buildUpon().clearQuery();

        // 重新构建 Uri，过滤掉指定的键
        for (String queryName : queryNames) {
            if (!queryName.equals(paramName)) {
                builder.appendQueryParameter(queryName, uri.getQueryParameter(queryName));
            }
        }

        // The result keeps its percent-escapes, so delimiters inside values stay escaped.
        return builder.build().toString();
    }

    public static String withHostAndPort(String urlString, String host, int port) {
        Uri uri = Uri.parse(urlString);
        StringBuilder sb = new StringBuilder(uri.toString().length());

        // 构建 scheme
        sb.append(uri.getScheme() == null ? "http" : uri.getScheme());
        sb.append("://");

        // 构建 userInfo
        if (uri.getUserInfo() != null) {
            sb.append(uri.getUserInfo()).append('@');
        }

        // 构建 host
        sb.append(host);

        // 构建 port
        if (port > 0) {
            sb.append(':').append(port);
        }

        // 构建 path
        if (uri.getEncodedPath() != null) {
            sb.append(uri.getEncodedPath());
        }

        // 构建 query
        if (uri.getEncodedQuery() != null) {
            sb.append('?').append(uri.getEncodedQuery());
        }

        // 构建 fragment
        if (uri.getEncodedFragment() != null) {
            sb.append('#').append(uri.getEncodedFragment());
        }

        return sb.toString();
    }

    public static String appendQueryParameter(String urlString, String key, String value) {
        Uri uri = Uri.parse(urlString);
        // Existing parameters stay, so adding a=2 to ?a=1 gives ?a=1&a=2.
        Uri.Builder builder = uri.buildUpon();

        // 添加新的参数
        builder.appendQueryParameter(key, value);

        // Encoded like removeQueryParameter, so the added value stays escaped.
        return builder.build().toString();
    }
}
