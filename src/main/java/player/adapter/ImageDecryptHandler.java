package player.adapter;

import android.text.TextUtils;

/**
 * Shared state of encrypted-image requests through the local proxy: the sparid that tags them and
 * the query helpers the proxy uses to take its own parameters out again.
 */
public final class ImageDecryptHandler {

    private static final ImageDecryptHandler INSTANCE = new ImageDecryptHandler();

    /** sparid handed out in local image URLs. */
    public String sparId;

    /** sparid the proxy accepts image requests for. */
    public String currentSparId;

    private ImageDecryptHandler() {
    }

    public static ImageDecryptHandler getInstance() {
        return INSTANCE;
    }

    /** Value of key in a raw query string ("a=1&b=2"), or "" when it is not there. */
    public String getQueryValue(String query, String key) {
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(key)) {
            return "";
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            if (name.equals(key)) {
                return eq >= 0 ? pair.substring(eq + 1) : "";
            }
        }
        return "";
    }

    /** The query string without any key=value pair of key. */
    public String removeQueryValue(String query, String key) {
        if (TextUtils.isEmpty(query)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            if (name.equals(key) || pair.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(pair);
        }
        return sb.toString();
    }
}
