// Stand-in for Tencent's TXCPlayerAdapter SDK (shipped only as a manually downloaded AAR, not on Maven).
package com.tencent.txcplayeradapter.model;

public class TXCVideoBasicInfo {
    public String name;
    public float duration;
    public String description;
    public String coverUrl;
}
