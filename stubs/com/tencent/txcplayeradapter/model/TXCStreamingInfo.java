// Stand-in for Tencent's TXCPlayerAdapter SDK (shipped only as a manually downloaded AAR, not on Maven).
package com.tencent.txcplayeradapter.model;

public class TXCStreamingInfo {
    public String playUrl;
    public String drmType;
}
