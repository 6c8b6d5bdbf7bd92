// Stand-in for Tencent's TXCPlayerAdapter SDK (shipped only as a manually downloaded AAR, not on Maven).
package com.tencent.txcplayeradapter.model;

import java.util.List;

public class TXCImageSpriteInfo {
    public String webVttUrl;
    public List<String> imageUrls;
}
