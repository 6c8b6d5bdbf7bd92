// Stand-in for Tencent's TXCPlayerAdapter SDK (shipped only as a manually downloaded AAR, not on Maven).
package com.tencent.txcplayeradapter.model;

public class TXCKeyFrameDescInfo {
    public float timeOffset;
    public String content;
}
