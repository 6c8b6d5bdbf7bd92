/*
 * Runs a NanoHTTPD server on localhost that a media player requests instead of the real hosts. For
 * each request it looks for a PlayerAssistor whose sparid matches the query, rebuilds the upstream
 * URL and fetches it through HttpClient. The answer is one of four things: a decrypted image
 * stream, a cached AES-decrypted HLS key, a passed-through .ts segment, or a rewritten playlist
 * whose key and media URIs point back to this server. Key requests read the playbackUrl and cached
 * key that playlist handling and earlier key requests store on the assistor. checkAndStart binds a
 * default port and falls back to random ports, and listenPort feeds both the socket bind and the
 * rewritten key URLs.
 */
package app.http;

import android.net.Uri;
import android.text.TextUtils;

import player.adapter.ImageDecryptHandler;
import app.player.proxy.adapter.PlayerAdapter;
import player.adapter.PlayerAssistor;
import app.image.task.ImageDataBufferProcessor;
import app.util.CryptoUtils;
import app.util.Logger;
import app.util.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import fi.iki.elonen.NanoHTTPD;

/**
 * Only requests carrying a sparid that matches a registered assistor, or the image decrypt
 * handler, are proxied; every other case ends in a 500 text response.
 */
public class LocalProxyServer extends NanoHTTPD {

    public static final int UNSET_PORT = 0;

    /**
     * The hostname and port given to NanoHTTPD are nominal here, because the socket factory
     * installed below rebinds to listenPort whenever start() runs.
     */
    public LocalProxyServer(ProxyOwner owner) {
        super("localhost", 8319);
        // NanoHTTPD keeps its port final; the socket binds to listenPort instead, so a retry can move it.
        setServerSocketFactory(() -> new java.net.ServerSocket() {
            @Override
            public void bind(java.net.SocketAddress endpoint) throws IOException {
                super.bind(new java.net.InetSocketAddress("localhost", listenPort));
            }
        });
        // A null owner makes serve fall back to NanoHTTPD's own handling. A non-null owner must be
        // a PlayerAdapter, because serve casts it.
        this.owner = owner;
        starting = new AtomicBoolean(false);
    }

    /**
     * Also used as the lock that serializes all proxied requests in serve, so only one request at
     * a time reads or writes assistor state.
     */
    public ProxyOwner owner;

    /**
     * True while a startup thread from checkAndStart is running; compareAndSet on it keeps a
     * second caller from launching a parallel attempt.
     */
    public AtomicBoolean starting;
    /**
     * Counts random-port retries after the default port fails to bind; reset to 0 before each
     * retry run and capped at 3.
     */
    public int restartCount = 0;
    /**
     * Volatile because the startup thread writes it before start() and the bind override reads it.
     * Request threads also read it when rewriting key URIs to point at this server.
     */
    public volatile int listenPort = 8319;

    @Override
    public Response serve(IHTTPSession session) {
        // Null URI and query are normalized to "" so that the startsWith, split and append calls
        // below never see null.
        String path = session.getUri();
        if (path == null) {
            path = "";
        }
        String queryParam = session.getQueryParameterString();
        if (queryParam == null) {
            queryParam = "";
        }
        String sparId = "";
        Response response = null;
        boolean isKeyRequest = false;
        if (owner != null) {
            Map<String, String> headerParams = session.getHeaders();
            // Holding the owner's monitor makes concurrent requests run one after another. Copying
            // playerAssistors into a new set means the loop does not iterate the owner's
            // collection directly.
            synchronized (owner) {
                if (((PlayerAdapter) owner).playerAssistors != null) {
                    Set<PlayerAssistor> playerAssistorSet = new HashSet<>(((PlayerAdapter) owner).playerAssistors);
                    for (PlayerAssistor playerAssistor : playerAssistorSet) {
                        if (playerAssistor != null) {
                            Logger.info(PlayerAssistor.TAG, "interceptRequest path = " + path);
                            Logger.info(PlayerAssistor.TAG, "interceptRequest queryParam = " + queryParam);
                            // Each "name=value" pair is checked by prefix; the value starts after
                            // the name and its '='. For example,
                            // "sparid=abc&isTxAdapterKeyRequest=1" gives sparId "abc" and
                            // isKeyRequest true. Any other value than "1" leaves it false.
                            if (!TextUtils.isEmpty(queryParam)) {
                                String queryArray[] = queryParam.split("&");
                                if (queryArray != null && queryArray.length > 0) {
                                    for (String query : queryArray) {
                                        if (query.indexOf("sparid") == 0) {
                                            sparId = query.substring("sparid".length() + 1);
                                        }
                                        if (query.indexOf("isTxAdapterKeyRequest") == 0) {
                                            isKeyRequest = TextUtils.equals(query.substring("isTxAdapterKeyRequest".length() + 1), "1");
                                        }
                                    }
                                }
                            }

                            ImageDecryptHandler imageDecryptHandler = ImageDecryptHandler.getInstance();
                            // Image requests are recognized by txEncryptImage=on and are matched
                            // against the handler's currentSparId, not the assistor's.
                            boolean isEncryptImage = !TextUtils.isEmpty(queryParam)
                                    && "on".equals(imageDecryptHandler.getQueryValue(queryParam, "txEncryptImage"));
                            if (isEncryptImage) {
                                Logger.info(PlayerAssistor.TAG, "interceptRequest request image");
                                if (!TextUtils.isEmpty(sparId) && sparId.equals(imageDecryptHandler.currentSparId)) {
                                    String originDomain = imageDecryptHandler.getQueryValue(queryParam, "originDomain");
                                    String isHttps = imageDecryptHandler.getQueryValue(queryParam, "isHttps");
                                    StringBuilder imageUrlBuilder = new StringBuilder();
                                    // Only the exact value "YES" selects https; anything else
                                    // builds an http URL.
                                    imageUrlBuilder.append(isHttps.equals("YES") ? "https" : "http");
                                    imageUrlBuilder.append("://");
                                    imageUrlBuilder.append(originDomain);
                                    // Strips the three proxy-only parameters so the upstream sees
                                    // the player's original query; sparid is not removed here and
                                    // is forwarded.
                                    String originQuery = imageDecryptHandler.removeQueryValue(
                                            imageDecryptHandler.removeQueryValue(
                                                    imageDecryptHandler.removeQueryValue(queryParam, "originDomain"),
                                                    "txEncryptImage"),
                                            "isHttps");
                                    if (imageUrlBuilder.toString().endsWith("/")) {
                                        imageUrlBuilder.deleteCharAt(imageUrlBuilder.length() - 1);
                                    }
                                    if (!path.startsWith("/")) {
                                        imageUrlBuilder.append("/");
                                    }
                                    imageUrlBuilder.append(path);
                                    if (!TextUtils.isEmpty(originQuery)) {
                                        imageUrlBuilder.append("?");
                                        imageUrlBuilder.append(originQuery);
                                    }
                                    String imageUrl = imageUrlBuilder.toString();
                                    Logger.info("ImageDecryptHandler", "start interceptImage time:" + System.currentTimeMillis() + " url:" + imageUrl);
                                    HttpClient.StreamResponse streamResponse = HttpClient.ClientHolder.instance.fetchStream(imageUrl, headerParams);
                                    if (streamResponse != null && streamResponse.stream != null) {
                                        int code = streamResponse.statusCode;
                                        // Decryption runs only for a 2xx answer with a non-empty
                                        // metaHash. Other answers, including errors, pass the raw
                                        // network stream through with the upstream status.
                                        if (code >= 200 && code < 300 && !TextUtils.isEmpty(streamResponse.metaHash)) {
                                            try {
                                                long startTime = System.currentTimeMillis();
                                                InputStream netStream = streamResponse.stream;
                                                PipedOutputStream pipedOutputStream = new PipedOutputStream();
                                                // 解密后的数据经管道返回给播放器
                                                streamResponse.stream = new PipedInputStream(pipedOutputStream, 1048576);
                                                if (!TextUtils.isEmpty(streamResponse.metaHash)) {
                                                    // The hex metaHash is turned into bytes and passed
                                                    // for both key arguments of the processor.
                                                    byte[] keyBytes = CryptoUtils.hexToBytes(streamResponse.metaHash);
                                                    ImageDataBufferProcessor dataProcessor = new ImageDataBufferProcessor(startTime, keyBytes, keyBytes,
                                                            streamResponse.contentLength, netStream, pipedOutputStream);
                                                    Logger.debug("ImageDataBufferProcessor", "decryptBuffer start");
                                                    // The read task and the decrypt-write task run on
                                                    // the processor's executor, not on this thread. The
                                                    // piped stream needs its writer and its reader on
                                                    // different threads: NanoHTTPD reads the pipe while
                                                    // sending the response, and the executor keeps
                                                    // filling it.
                                                    dataProcessor.executor.execute(dataProcessor.inputTask);
                                                    dataProcessor.executor.execute(dataProcessor.outputTask);
                                                    dataProcessor.decryptStartTime = System.currentTimeMillis();
                                                } else {
                                                    streamResponse.stream = netStream;
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The upstream Content-Length is used as the fixed
                                        // response length even when the body is replaced by the
                                        // decrypted pipe.
                                        response = newFixedLengthResponse(Response.Status.lookup(streamResponse.statusCode), streamResponse.contentType, streamResponse.stream, streamResponse.contentLength);
                                    } else {
                                        // A null response lets the loop try the next assistor, and
                                        // a 500 is sent if none answers.
                                        response = null;
                                    }
                                } else {
                                    Logger.warn("ImageDecryptHandler", "interceptRequest request sparid not equal,sparid is : " + sparId + ",current is:" + imageDecryptHandler.currentSparId);
                                    response = null;
                                }
                            } else {
                                if (!TextUtils.isEmpty(sparId) && sparId.equals(playerAssistor.sparId)) {
                                    // Key requests go to the host of the key URI recorded from the
                                    // playlist; all other requests go to the host of sparIdUrl.
                                    // Only the scheme, host and port of that URL are used, while
                                    // the path and query come from the incoming request.
                                    String playUrl = isKeyRequest ? playerAssistor.playbackUrl : playerAssistor.sparIdUrl;
                                    Uri urlInfo = Uri.parse(playUrl);
                                    String host = urlInfo.getHost();
                                    int port = urlInfo.getPort();
                                    String scheme = urlInfo.getScheme();
                                    StringBuilder newUrlBuilder = new StringBuilder();
                                    if (scheme == null) {
                                        scheme = "http";
                                    }
                                    newUrlBuilder.append(scheme);
                                    newUrlBuilder.append("://");
                                    newUrlBuilder.append(host);
                                    // Android's Uri.getPort returns -1 when the URL has no
                                    // explicit port, so the default port is left implicit.
                                    if (port > 0) {
                                        newUrlBuilder.append(':');
                                        newUrlBuilder.append(port);
                                    }
                                    newUrlBuilder.append(path);
                                    newUrlBuilder.append("?");
                                    newUrlBuilder.append(queryParam);
                                    String newUrl = newUrlBuilder.toString();
                                    // The two proxy-only parameters are removed before the request
                                    // leaves, so the upstream never sees them.
                                    newUrl = UrlUtils.removeQueryParameter(newUrl, "sparid");
                                    newUrl = UrlUtils.removeQueryParameter(newUrl, "isTxAdapterKeyRequest");
                                    Uri uri = Uri.parse(newUrl);
                                    Logger.info(PlayerAssistor.TAG, "interceptRequest request newUrl = " + newUrl);
                                    if (isKeyRequest) {
                                        //获取秘钥
                                        if (!TextUtils.isEmpty(newUrl) && playerAssistor.keyBytes == null) {
                                            HttpClient.BaseResponse baseResponse = HttpClient.ClientHolder.instance.fetch(newUrl, headerParams);
                                            if (baseResponse != null && baseResponse.body != null) {
                                                try {
                                                    byte[] body = CryptoUtils.aesDecrypt(baseResponse.body, CryptoUtils.hexToBytes(playerAssistor.overlayKey), CryptoUtils.hexToBytes(playerAssistor.overlayIv));
                                                    playerAssistor.keyBytes = body;
                                                    playerAssistor.pendingParams = baseResponse.contentType;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Logger.error(PlayerAssistor.TAG, "[error]:FetchVideoDecryptKey failed:" + e);
                                                }
                                            }
                                        }

                                        if (playerAssistor.keyBytes != null) {
                                            ByteArrayInputStream inputStream = new ByteArrayInputStream(playerAssistor.keyBytes);
                                            response = newFixedLengthResponse(Response.Status.lookup(HttpsURLConnection.HTTP_OK), playerAssistor.pendingParams, inputStream, playerAssistor.keyBytes.length);
                                        }
                                        //返回key
                                    } else {
                                        // Segments ending in .ts are streamed through unchanged,
                                        // with the upstream status, content type, length and
                                        // headers copied onto the response.
                                        if (uri.getPath() != null && uri.getPath().endsWith(".ts")) {
                                            Logger.info(PlayerAssistor.TAG, "start interceptTs time:" + System.currentTimeMillis() + " url:" + newUrl);
                                            HttpClient.StreamResponse streamResponse = HttpClient.ClientHolder.instance.fetchStream(newUrl, headerParams);
                                            if (streamResponse != null && streamResponse.stream != null) {
                                                Response.Status status = Response.Status.lookup(streamResponse.statusCode);
                                                String contentType = streamResponse.contentType;
                                                InputStream inputStream = streamResponse.stream;
                                                long contentLength = streamResponse.contentLength;
                                                Map<String, List<String>> headers = streamResponse.headers;
                                                // 多值响应头以";"拼接
                                                Map<String, String> responseHeaders = new LinkedHashMap<>();
                                                // For example, a header that arrives with values
                                                // ["a", "b"] is sent on as the single value "a;b".
                                                for (String headerName : headers.keySet()) {
                                                    List<String> values = headers.get(headerName);
                                                    StringBuilder valueBuilder = new StringBuilder();
                                                    for (int index = 0; index < values.size(); index++) {
                                                        String value = values.get(index);
                                                        if (index != 0) {
                                                            valueBuilder.append(";");
                                                        }
                                                        valueBuilder.append(value);
                                                    }
                                                    responseHeaders.put(headerName, valueBuilder.toString());
                                                }
                                                response = newFixedLengthResponse(status, contentType, inputStream, contentLength);
                                                for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
                                                    response.addHeader(header.getKey(), header.getValue());
                                                }
                                            } else {
                                                response = null;
                                            }
                                        } else {
                                            // Any other path is treated as a playlist: it is read
                                            // fully as UTF-8 text, rewritten line by line, and
                                            // returned with the upstream status and content type.
                                            long startTime = System.currentTimeMillis();
                                            Logger.info(PlayerAssistor.TAG, "start interceptCommon url:" + newUrl);
                                            HttpClient.BaseResponse baseResponse = HttpClient.ClientHolder.instance.fetch(newUrl, headerParams);
                                            String content;
                                            try {
                                                // A null baseResponse or body throws here; the
                                                // exception is caught and the content becomes empty,
                                                // and the null check further down then yields no
                                                // response.
                                                content = new String(baseResponse.body, "UTF-8");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                content = "";
                                            }
                                            Logger.info(PlayerAssistor.TAG, "interceptCommon content = " + content);
                                            StringBuffer contentBuffer = new StringBuffer();
                                            // Empty lines are dropped, and each kept line is
                                            // written back followed by a single "\n".
                                            String[] lines = content.split("\n");
                                            if (lines != null && lines.length > 0) {
                                                boolean afterStreamInf = false;
                                                boolean afterExtInf = false;
                                                for (String line : lines) {
                                                    if (!TextUtils.isEmpty(line)) {
                                                        if (line.startsWith("#EXT-X-KEY:")) {
                                                            // 秘钥地址改写为经本地代理请求
                                                            StringBuffer keyBuffer = new StringBuffer();
                                                            // The attribute list after the 11-character
                                                            // "#EXT-X-KEY:" prefix is split on commas and
                                                            // rebuilt into keyBuffer, with commas added only
                                                            // between kept attributes.
                                                            String[] attributes = line.substring(11).split(",");
                                                            if (attributes != null && attributes.length > 0) {
                                                                for (String attribute : attributes) {
                                                                    if (attribute.startsWith("URI=")) {
                                                                        // The real key URI, without quotes, is stored on the
                                                                        // assistor so that the later key request can reach
                                                                        // the original host.
                                                                        playerAssistor.playbackUrl = attribute.substring(4).replace("\"", "");
                                                                        if (keyBuffer.length() > 0) {
                                                                            keyBuffer.append(",");
                                                                        }
                                                                        keyBuffer.append("URI=");
                                                                        keyBuffer.append("\"");
                                                                        String keyUrl = playerAssistor.playbackUrl;
                                                                        // The key URI is rewritten to localhost at
                                                                        // listenPort, with sparid and
                                                                        // isTxAdapterKeyRequest=1 added, so the player's key
                                                                        // fetch comes back through the key branch above. A
                                                                        // leading https: is turned into http: because this
                                                                        // server speaks plain HTTP.
                                                                        String sparKeyUrl = UrlUtils.appendQueryParameter(keyUrl, "sparid", playerAssistor.sparId);
                                                                        if (!TextUtils.isEmpty(sparKeyUrl)) {
                                                                            keyUrl = UrlUtils.appendQueryParameter(UrlUtils.withHostAndPort(sparKeyUrl,
                                                                                    "localhost", listenPort),
                                                                                    "isTxAdapterKeyRequest", "1");
                                                                            if (keyUrl.startsWith("https:")) {
                                                                                keyUrl = keyUrl.replace("https:", "http:");
                                                                            }
                                                                        }
                                                                        keyBuffer.append(keyUrl);
                                                                        keyBuffer.append("\"");
                                                                    } else {
                                                                        // METHOD is kept unchanged; it falls through to the
                                                                        // shared append below.
                                                                        if (attribute.startsWith("METHOD=")) {
                                                                            if (keyBuffer.length() > 0) {
                                                                                keyBuffer.append(",");
                                                                            }
                                                                        } else {
                                                                            // Any attribute other than URI, METHOD and IV is
                                                                            // left out of the rewritten tag.
                                                                            if (!attribute.startsWith("IV=")) {
                                                                                continue;
                                                                            }
                                                                            String ivValue = attribute.substring(3);
                                                                            // Only a 0x-prefixed IV is parsed into ivBytes, but
                                                                            // the IV attribute itself is always kept in the tag.
                                                                            if (ivValue.toLowerCase().startsWith("0x")) {
                                                                                playerAssistor.ivBytes = CryptoUtils.hexToBytes(ivValue.substring(2));
                                                                            }
                                                                            if (keyBuffer.length() > 0) {
                                                                                keyBuffer.append(",");
                                                                            }
                                                                        }
                                                                        keyBuffer.append(attribute);
                                                                    }
                                                                }
                                                            }
                                                            contentBuffer.append("#EXT-X-KEY:");
                                                            contentBuffer.append(keyBuffer);
                                                        } else {
                                                            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                                                                // The lookbehind and lookahead select everything
                                                                // between "CODECS=" and ",RESOLUTION", and that span
                                                                // is replaced with a fixed quoted codecs string.
                                                                // Lines without that order of attributes are left as
                                                                // they are.
                                                                Matcher matcher = Pattern.compile("(?<=CODECS=)[\\s\\S]*(?=,RESOLUTION)")
                                                                        .matcher(line);
                                                                if (matcher.find()) {
                                                                    line = matcher.replaceAll("\"avc1.640015,mp4a.40.2\"");
                                                                }
                                                                // The flag marks that the next non-tag line is a
                                                                // variant playlist URI, so it gets a sparid
                                                                // appended.
                                                                afterStreamInf = true;
                                                            } else if (line.startsWith("#EXTINF:")) {
                                                                // The flag marks the line after an #EXTINF tag as a
                                                                // segment URI to tag with sparid.
                                                                afterExtInf = true;
                                                            } else if (afterStreamInf || afterExtInf) {
                                                                // 子播放列表和分片地址带上sparid
                                                                line = line + (line.contains("?") ? "&" : "?") + "sparid=" + playerAssistor.sparId;
                                                                afterStreamInf = false;
                                                                afterExtInf = false;
                                                            }
                                                            contentBuffer.append(line);
                                                        }
                                                        contentBuffer.append("\n");
                                                    }
                                                }
                                                content = contentBuffer.toString();
                                            }
                                            Logger.error(PlayerAssistor.TAG, "adapter time count,interceptCommon done, wall time:" + (System.currentTimeMillis() - startTime) + " url:" + newUrl);
                                            Logger.info(PlayerAssistor.TAG, "interceptRequest response content = " + content);
                                            response = baseResponse == null ? null : newFixedLengthResponse(Response.Status.lookup(baseResponse.statusCode), baseResponse.contentType, content);
                                        }
                                    }
                                } else {
                                    Logger.warn(PlayerAssistor.TAG, "interceptRequest request sparid not equal,sparid is : " + sparId + ",current is:" + playerAssistor.sparId);
                                    response = null;
                                }
                            }
                            // The first assistor that produces a response wins; later assistors
                            // are not consulted.
                            if (response != null) {
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            return super.serve(session);
        }
        if (response == null) {
            response = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL");
        }
        return response;
    }

    public interface ProxyOwner {
    }


    /**
     * Returns at once if the server is already running. Otherwise it starts the server on a
     * background thread, so the caller does not block on binding.
     */
    public void checkAndStart() {
        if (isAlive()) {
            return;
        }

        // Only the caller that flips starting from false to true launches a thread; concurrent
        // calls during that attempt do nothing.
        if (starting.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int randomPort;
                    //start为异步
                    try {
                        // listenPort must be set before start(), because the custom bind in the
                        // constructor reads it.
                        listenPort = 8319;
                        start();
                    } catch (IOException e) {
                        Logger.error("PlayerAdapter", "checkAndStart default e = " + e.getMessage());
                        restartCount = 0;
                        // Up to three retries use random ports from 5000 to 19999 (5000 +
                        // nextInt(15000)). The loop stops at the first port that binds.
                        while (restartCount < 3) {
                            restartCount++;
                            try {
                                //启动失败重试
                                Random random = new Random();
                                randomPort = 5000 + random.nextInt(15000);
                                listenPort = randomPort;
                                start();
                                Logger.info("PlayerAdapter", "startWithRandomPort finish randomPort = " + randomPort);
                                break;
                            } catch (IOException e2) {
                                Logger.error("PlayerAdapter", "checkAndStart random e = " + e.getMessage());
                            }
                        }
                    }
                    // Cleared whether startup succeeded or all retries failed, so a later call can
                    // try again.
                    starting.set(false);
                }
            }).start();
        }
    }
}
