/*
 * Reads one play-info answer into the public fields; a caller runs parse and then reads them. Only
 * the "media" object is required, and each other section sets its field only when present. A field
 * whose section is absent keeps whatever it held before (null on a new parser), so one parser
 * reused across answers can mix values from both. sparId is written only on the drmOutput path.
 */
package player.adapter;

import com.tencent.txcplayeradapter.model.TXCImageSpriteInfo;
import com.tencent.txcplayeradapter.model.TXCKeyFrameDescInfo;
import com.tencent.txcplayeradapter.model.TXCStreamingInfo;
import com.tencent.txcplayeradapter.model.TXCVideoBasicInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "media" part of a play-info (v4) answer: basic info, the stream to play, the image
 * sprite and the key-frame notes. An encrypted stream (drmOutput) sets sparId to its DRM token,
 * which tells the assistor to route the play URL through the local proxy.
 */
public final class VideoInfoParser {

    public TXCVideoBasicInfo videoBasicInfo;
    public TXCStreamingInfo streamingInfo;
    public TXCImageSpriteInfo imageSpriteInfo;
    public List<TXCKeyFrameDescInfo> keyFrameDescInfo;
    public String sparId;

    public void parse(JSONObject root) throws JSONException {
        // getJSONObject throws when "media" is missing or not an object, so such a root fails
        // before any field changes.
        JSONObject media = root.getJSONObject("media");

        JSONObject basic = media.optJSONObject("basicInfo");
        if (basic != null) {
            videoBasicInfo = new TXCVideoBasicInfo();
            videoBasicInfo.name = basic.optString("name");
            // optDouble falls back to 0 when "duration" is absent, so a missing value gives 0f
            // after the narrowing to float.
            videoBasicInfo.duration = (float) basic.optDouble("duration", 0);
            videoBasicInfo.description = basic.optString("description");
            videoBasicInfo.coverUrl = basic.optString("coverUrl");
        }

        JSONObject streaming = media.optJSONObject("streamingInfo");
        if (streaming != null) {
            streamingInfo = new TXCStreamingInfo();
            JSONArray drm = streaming.optJSONArray("drmOutput");
            // Only the first drmOutput entry is read; an empty array counts as no DRM and falls
            // through to plainOutput.
            if (drm != null && drm.length() > 0) {
                JSONObject out = drm.getJSONObject(0);
                streamingInfo.drmType = out.optString("type");
                streamingInfo.playUrl = out.optString("url");
                String token = streaming.optString("drmToken");
                // optString returns "" for a missing token, which maps to null, so an encrypted
                // stream without a token leaves sparId null.
                sparId = token.isEmpty() ? null : token;
            } else {
                // The plain path leaves drmType unset and does not touch sparId.
                JSONObject plain = streaming.optJSONObject("plainOutput");
                if (plain != null) {
                    streamingInfo.playUrl = plain.optString("url");
                }
            }
        }

        JSONObject sprite = media.optJSONObject("imageSpriteInfo");
        if (sprite != null) {
            imageSpriteInfo = new TXCImageSpriteInfo();
            imageSpriteInfo.webVttUrl = sprite.optString("webVttUrl");
            imageSpriteInfo.imageUrls = new ArrayList<>();
            JSONArray urls = sprite.optJSONArray("imageUrls");
            // The null check sits in the loop condition, so a missing imageUrls still leaves an
            // empty list, never null.
            for (int i = 0; urls != null && i < urls.length(); i++) {
                imageSpriteInfo.imageUrls.add(urls.getString(i));
            }
        }

        JSONObject keyFrames = media.optJSONObject("keyFrameDescInfo");
        if (keyFrames != null) {
            keyFrameDescInfo = new ArrayList<>();
            JSONArray list = keyFrames.optJSONArray("keyFrameDescList");
            for (int i = 0; list != null && i < list.length(); i++) {
                // getJSONObject throws on a non-object entry, aborting parse with the earlier
                // sections already filled.
                JSONObject item = list.getJSONObject(i);
                TXCKeyFrameDescInfo info = new TXCKeyFrameDescInfo();
                info.timeOffset = (float) item.optDouble("timeOffset", 0);
                info.content = item.optString("content");
                keyFrameDescInfo.add(info);
            }
        }
    }
}
