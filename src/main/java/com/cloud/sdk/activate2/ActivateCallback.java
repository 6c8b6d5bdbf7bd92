package com.cloud.sdk.activate2;

/**
 * error is 0 on success, 1 when the server returns error_code 1001, and 2 otherwise. msg is set
 * only for 2.
 */
public interface ActivateCallback {
    /**
     * 激活结果回调
     * @param error 错误码
     * @param msg 错误信息
     */
    void onResult(int error, String msg);
}
