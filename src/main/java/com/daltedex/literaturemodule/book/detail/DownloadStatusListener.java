/*
 * Receives download status changes with a reason, plus progress updates; the nested Defaults class
 * lets a caller omit the reason.
 */
package com.daltedex.literaturemodule.book.detail;

public interface DownloadStatusListener {

    void onDownloadStatusChange(int status, String reason);

    void onDownloadProgress(int progress);

    // Bridge for Kotlin default arguments: reason defaults to "" when bit 2 of the mask is set.
    final class Defaults {
        public static void onDownloadStatusChange(DownloadStatusListener listener, int status, String reason, int mask, Object handler) {
            // A non-null handler marks a super call, which this bridge rejects by throwing.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onDownloadStatusChange");
            } else {
                // Example: mask 2 replaces whatever reason was passed with an empty string; mask 0
                // keeps the caller's reason.
                if ((mask & 2) != 0) {
                    reason = "";
                }

                listener.onDownloadStatusChange(status, reason);
            }
        }
    }
}
