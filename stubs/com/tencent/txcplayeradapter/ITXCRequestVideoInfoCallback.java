// Stand-in for Tencent's TXCPlayerAdapter SDK (shipped only as a manually downloaded AAR, not on Maven).
package com.tencent.txcplayeradapter;

public interface ITXCRequestVideoInfoCallback {
    void onSuccess();

    void onError(int code, String message);
}
