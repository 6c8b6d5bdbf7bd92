// Stand-in for Tencent's TXCPlayerAdapter SDK (shipped only as a manually downloaded AAR, not on Maven).
package com.tencent.txcplayeradapter;

import com.tencent.txcplayeradapter.model.TXCImageSpriteInfo;
import com.tencent.txcplayeradapter.model.TXCKeyFrameDescInfo;
import com.tencent.txcplayeradapter.model.TXCStreamingInfo;
import com.tencent.txcplayeradapter.model.TXCVideoBasicInfo;

import java.util.List;

public interface ITXCPlayerAssistor {
    void clearHttpHeader();

    void setHttpHeader(String key, String value);

    String convertToLocalUrl(String url);

    String getImageLocalUrl(String imageOriginUrl);

    String getPlayToken();

    TXCImageSpriteInfo getImageSpriteInfo();

    List<TXCKeyFrameDescInfo> getKeyFrameDescInfo();

    TXCStreamingInfo getStreamingInfo();

    TXCVideoBasicInfo getVideoBasicInfo();

    void requestVideoInfo(ITXCRequestVideoInfoCallback callback);
}
