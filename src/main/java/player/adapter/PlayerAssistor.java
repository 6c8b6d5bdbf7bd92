/*
 * Implements the player's assistor hooks for one file. The constructor makes a random overlay key
 * and IV. requestVideoInfo sends them RSA-encrypted, along with psign, to the play-info service on
 * a new thread, and parseResponse turns a version-4 JSON reply into a VideoInfoParser, rewrites
 * its play URL to the local proxy and stores it. The info getters return pieces of that stored
 * result, or null until it is set. The header methods change default headers on the shared
 * HttpClient instance.
 */
package player.adapter;

import android.net.Uri;
import android.text.TextUtils;

import app.http.HttpClient;
import app.player.proxy.adapter.PlayerAdapter;
import app.util.CryptoUtils;
import app.util.Logger;
import app.util.UrlUtils;

import com.daltedex.library.core.AppHostUrlManager;

import com.tencent.txcplayeradapter.ITXCPlayerAssistor;
import com.tencent.txcplayeradapter.ITXCRequestVideoInfoCallback;
import com.tencent.txcplayeradapter.model.TXCImageSpriteInfo;
import com.tencent.txcplayeradapter.model.TXCKeyFrameDescInfo;
import com.tencent.txcplayeradapter.model.TXCStreamingInfo;
import com.tencent.txcplayeradapter.model.TXCVideoBasicInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies video info to the player and rewrites stream and image URLs to point at a local HTTP
 * server on localhost at the proxy's port (8319 unless taken), tagged with a sparid query parameter.
 */
public class PlayerAssistor implements ITXCPlayerAssistor {
  public static final String TAG = "h";

  // 用于加密 overlayKey / overlayIv 的 RSA 公钥
  private static final String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\nMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC3pDA7GTxOvNbXRGMi9QSIzQEI\n+EMD1HcUPJSQSFuRkZkWo4VQECuPRg/xVjqwX1yUrHUvGQJsBwTS/6LIcQiSwYsO\nqf+8TWxGQOJyW46gPPQVzTjNTiUoq435QB0v11lNxvKWBQIZLmacUZ2r1APta7i/\nMY4Lx9XlZVMZNUdUywIDAQAB\n-----END PUBLIC KEY-----";

  /**
   * Forms the last path segment of the play-info request and the start of each video sparId.
   */
  public String fileId;
  public String sparId; //伪地址唯一标识
  /**
   * Holds the source URL with the sparid parameter added, before the host swap in
   * convertToLocalUrl.
   */
  public String sparIdUrl;

  public String psign;

  /**
   * Written by parseResponse on the request thread; each info getter returns null while this is
   * null.
   */
  public VideoInfoParser videoInfo;

  public String pendingParams = "";

  public String overlayKey; //加密用的密钥Key
  public String overlayIv; //加密用的密钥IV

  public byte[] keyBytes;
  public byte[] ivBytes;

  public String playbackUrl;

  @Override
  public void clearHttpHeader() {
    // Clears the defaults on the shared client instance, which removes headers added by
    // setHttpHeader.
    HttpClient.ClientHolder.instance.defaultHeaders.clear();
  }

  @Override
  public String convertToLocalUrl(String url) {
    String result = url;

    // Each call creates a new id from fileId, a nanosecond timestamp and six random characters, so
    // repeated conversions of the same URL differ.
    sparId = fileId + System.nanoTime() + UrlUtils.randomString(6);
    Logger.verbose(TAG, "generate sparId is :" + sparId);
    sparIdUrl = UrlUtils.appendQueryParameter(url, "sparid", sparId);
    if (!TextUtils.isEmpty(sparIdUrl)) {
      // Only the host and port are swapped to localhost and the proxy's listen port; if adding the
      // parameter gave an empty string, the original URL is returned.
      result = UrlUtils.withHostAndPort(sparIdUrl, "localhost", PlayerAdapter.getInstance().proxyServer.listenPort);

      // The local server is reached over plain HTTP, so an https scheme is downgraded.
      if (result.startsWith("https:")) {
        result = result.replace("https:", "http:");
      }
    }

    return result;
  }

  @Override
  public String getImageLocalUrl(String imageOriginUrl) {
    Logger.info(TAG, "imageOriginUrl: " + imageOriginUrl);

    ImageDecryptHandler handler = ImageDecryptHandler.getInstance();
    // Image ids are kept on the shared handler and created only when missing, so every image URL
    // reuses one sparid until something resets it.
    if (TextUtils.isEmpty(handler.sparId)){
      handler.sparId = System.nanoTime() + UrlUtils.randomString(6);
      handler.currentSparId = handler.sparId;
      Logger.verbose("ImageDecryptHandler", "generate sparId is :" + handler.sparId);
    }
    Uri uri = Uri.parse(imageOriginUrl);
    StringBuilder sb = new StringBuilder();
    // Keeps the original path but replaces the scheme, host and port with the local server.
    sb.append("http").append("://").append("localhost").append(":").append(PlayerAdapter.getInstance().proxyServer.listenPort)
            .append(uri.getPath()).append("?");
    if (!TextUtils.isEmpty(uri.getQuery())) {
      // The encoded form keeps percent-escapes intact; a trailing & separates it from the
      // parameters that follow.
      sb.append(uri.getEncodedQuery()).append("&");
    }
    Uri originUri = Uri.parse(imageOriginUrl);
    StringBuilder originDomain = new StringBuilder();
    originDomain.append(originUri.getHost());
    // A port of -1 means the URL gave none, so originDomain is then just the host.
    if (originUri.getPort() != -1) {
      originDomain.append(":").append(originUri.getPort());
    }
    // Tells the local server where to fetch the image from, whether to use https, that it is an
    // encrypted image, and which sparid applies.
    sb.append("originDomain").append("=")
            .append(originDomain.toString())
            .append("&").append("isHttps").append("=")
            .append(uri.getScheme() != null && uri.getScheme().equals("https") ? "YES" : "NO").append("&")
            .append("txEncryptImage").append("=")
            .append("on").append("&")
            .append("sparid").append("=").append(handler.sparId);
    String imageLocalUrl = sb.toString();

    Logger.info(TAG, "imageLocalUrl: " + imageLocalUrl);
    return imageLocalUrl;
  }

  @Override
  public String getPlayToken() {
    // No play token is supplied.
    return null;
  }

  @Override
  public TXCImageSpriteInfo getImageSpriteInfo() {
    return videoInfo != null ? videoInfo.imageSpriteInfo : null;
  }

  @Override
  public List<TXCKeyFrameDescInfo> getKeyFrameDescInfo() {
    return videoInfo != null ? videoInfo.keyFrameDescInfo : null;
  }

  @Override
  public TXCStreamingInfo getStreamingInfo() {
    return videoInfo != null ? videoInfo.streamingInfo : null;
  }

  @Override
  public TXCVideoBasicInfo getVideoBasicInfo() {
    return videoInfo != null ? videoInfo.videoBasicInfo : null;
  }

  @Override
  public void requestVideoInfo(final ITXCRequestVideoInfoCallback callback) {
    // An appId of -1 means the adapter was not initialised; the callback gets an error and no
    // request is made.
    if (TXCPlayerAdapter2.getInstance().appId == -1) {
      if (callback != null) {
        callback.onError(-1, "requestVideoInfo need call TXCPlayerAdapter init() first!");
      }
      return;
    }
    int appId = TXCPlayerAdapter2.getInstance().appId;
    // The URL has the form base/appId/fileId under the host from playInfoBase.
    String urlString = String.format("%s/%s/%s", playInfoBase(), appId, fileId);

    StringBuilder sb = new StringBuilder();
    if (!TextUtils.isEmpty(psign)){
      sb.append("psign").append("=").append(psign).append("&");
    }

    String sparkKeyId = "1";
    // Each value is encrypted with the embedded RSA key and hex-encoded.
    String cipheredOverlayKey = CryptoUtils.rsaEncryptToHex(overlayKey, PUBLIC_KEY);
    String cipheredOverlayIv = CryptoUtils.rsaEncryptToHex(overlayIv, PUBLIC_KEY);
    // If either encryption comes back empty, neither the encrypted values nor keyId are sent.
    if (TextUtils.isEmpty(cipheredOverlayKey) || TextUtils.isEmpty(cipheredOverlayIv)) {
      sparkKeyId = "";
    }
    if (!TextUtils.isEmpty(sparkKeyId)){
      sb.append("cipheredOverlayKey").append("=").append(cipheredOverlayKey).append("&")
              .append("cipheredOverlayIv").append("=").append(cipheredOverlayIv).append("&")
              .append("keyId").append("=").append(sparkKeyId).append("&");
    }

    // Drops the trailing &. Example: only psign p set gives "psign=p&", which becomes "psign=p".
    if (sb.length()>1){
      sb.deleteCharAt(sb.length() -1);
    }
    String query = sb.toString();

    if (!TextUtils.isEmpty(query)) {
      urlString = urlString + "?" + query;
    }

    Logger.debug(TAG, "request urlString = " + urlString);
    final String finalUrlString = urlString;
    // The fetch runs on a new thread, so the callback is invoked from that thread and not from the
    // caller's.
    new Thread(new Runnable() {
      @Override
      public void run() {
        HttpClient.BaseResponse result =
                HttpClient.ClientHolder.instance.fetch(finalUrlString, null);
        Logger.debug(TAG, "request playInfo, result = " + result);
        parseResponse(PlayerAssistor.this, callback, result);
      }
    }).start();
  }

  /** The play-info service lives under the app's host setting, not at a fixed address. */
  private static String playInfoBase() {
    String host = AppHostUrlManager.INSTANCE.getCurrentHost();
    // Trims one trailing slash so joining the path does not produce a double slash.
    if (host.endsWith("/")) {
      host = host.substring(0, host.length() - 1);
    }
    return host + "/getplayinfo/v4";
  }

  public static boolean parseResponse(PlayerAssistor assistor, ITXCRequestVideoInfoCallback callback,
                                      HttpClient.BaseResponse result) {
    // Returns true only when the reply decodes, has code 0 and has version 4; every other path
    // reports an error to the callback if one was given.
    boolean success = false;
    if (result != null) {
      String content = "";
      try {
        content = new String(result.body, "UTF-8");
      } catch (Exception e) {
        e.printStackTrace();
        if (callback != null) {
          callback.onError(-1, "content format error");
        }
        return false;
      }
      if (TextUtils.isEmpty(content)) {
        if (callback != null) {
          callback.onError(-1, "content is null");
        }
        return false;
      }
      try {
        JSONObject root = new JSONObject(content);
        int code = root.getInt("code");
        // message and warning are read but not used.
        root.optString("message");
        root.optString("warning");
        if (code == 0) {
          int ver = root.getInt("version");
          if (ver != 4) {
            if (callback != null) {
              callback.onError(-1, "version is not v4");
            }
            return false;
          }
          VideoInfoParser videoInfo = new VideoInfoParser();
          videoInfo.parse(root);

          TXCStreamingInfo streamingInfo = videoInfo.streamingInfo;
          String spark = videoInfo.sparId;
          // The play URL is routed through the local proxy only when the parsed info has a sparId;
          // otherwise the remote URL is kept.
          if (streamingInfo != null && !TextUtils.isEmpty(spark)) {
            streamingInfo.playUrl = assistor.convertToLocalUrl(streamingInfo.playUrl);
          }

          // Stored before onSuccess so the getters already return the new info when the callback
          // runs.
          assistor.videoInfo = videoInfo;

          success = true;

          if (callback != null) {
            callback.onSuccess();
          }
        } else {
          if (callback != null) {
            callback.onError(-1, "respond code = " + code);
          }
        }
      } catch (JSONException e) {
        // Includes the exceptions getInt throws when code or version is missing.
        e.printStackTrace();
        if (callback != null) {
          callback.onError(-1, "parse json exception");
        }
      }
    } else {
      if (callback != null) {
        callback.onError(-1, "content is null");
      }
    }
    return success;
  }


  @Override
  public void setHttpHeader(String key, String value) {
    // An empty key is ignored; a header with the same key replaces the earlier value and remains
    // until clearHttpHeader.
    if (!TextUtils.isEmpty(key)) {
      HttpClient client = HttpClient.ClientHolder.instance;
      if (!TextUtils.isEmpty(key)) {
        client.defaultHeaders.put(key, value);
      }
    }
  }

  public PlayerAssistor(String fileId, String psign) {
    this.fileId = fileId;
    this.psign = psign;

    // A fresh key and IV per instance; requestVideoInfo sends them only in RSA-encrypted form.
    this.overlayKey = CryptoUtils.randomHexString();
    this.overlayIv = CryptoUtils.randomHexString();
  }
}
