/*
 * Reports how a shorts episode playback start ended, as a "video_player_cache_result" event. Two
 * elapsed-realtime marks drive the timing. playStartTime opens a reporting window, and
 * txcStartTime, set through setTxcStartTime, marks a second phase. reportPlayResult turns these
 * marks into durations and closes the window. Static accessors expose the instance's fields and
 * forward to reportPlayResult.
 */
package com.daltedex.literaturemodule.shorts;

import android.os.SystemClock;

import com.daltedex.library.analytics.EventReporter;
import com.daltedex.library.utils.NetworkUtils;
import com.daltedex.literaturemodule.data.db.entity.Episodes;
import com.google.android.exoplayer2.v1;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.i0;

public final class ShortsPlayTracker {
    private v1 player;
    private int episodeIndex;
    private Episodes episode;
    private long txcStartTime;
    private long playStartTime;

    /**
     * Result codes 1, 2 and 3 map to failTxcInfo, failTxcError and failPlayError. Any other value,
     * including 0, reports success. A null errorCode or errorMsg is left out of the event.
     */
    final void reportPlayResult(int result, Boolean isWifi, Integer errorCode, String errorMsg) {
        // 不在播放区间上，放弃上报
        if (playStartTime <= 0) {
            return;
        }
        long bookId = episode != null ? episode.getShortsId() : 0L;
        int chapterId = episode != null ? episode.getEpisodeId() : 0;
        String fileId = episode != null ? episode.getEpisodeMId() : null;
        if (fileId == null) {
            fileId = "";
        }

        // A null isWifi falls back to NetworkUtils.checkNetworkAvailable() rather than to a
        // Wi-Fi-specific check.
        boolean isWifiReal = isWifi != null ? isWifi : NetworkUtils.INSTANCE.checkNetworkAvailable();

        Map<String, Object> params = i0.c(
                TuplesKt.to("bookId", bookId),
                TuplesKt.to("chapterId", chapterId),
                TuplesKt.to("fileId", fileId),
                TuplesKt.to("isCache", 1),
                TuplesKt.to("network", isWifiReal ? 1 : 0)
        );

        String resultStr;
        switch (result) {
            case 1:
                resultStr = "failTxcInfo";
                break;
            case 2:
                resultStr = "failTxcError";
                break;
            case 3:
                resultStr = "failPlayError";
                break;
            default:
                resultStr = "success";
                break;
        }
        params.put("result", resultStr);
        // With a txc mark, the elapsed time is split: txcDuration = txcStartTime - playStartTime,
        // and playDuration = now - txcStartTime. For example, start 1000, txc 1300 and now 1800
        // give 300 and 500. Without a txc mark, all elapsed time goes to txcDuration and
        // playDuration is 0.
        if (this.txcStartTime > 0) {
            params.put("txcDuration", this.txcStartTime - this.playStartTime);
            params.put("playDuration", SystemClock.elapsedRealtime() - this.txcStartTime);
        } else {
            params.put("txcDuration", SystemClock.elapsedRealtime() - this.playStartTime);
            params.put("playDuration", 0);
        }
        if (errorCode != null) {
            params.put("errorCode", errorCode);
        }
        if (errorMsg != null) {
            params.put("errorMsg", errorMsg);
        }

        EventReporter.INSTANCE.reportPath("video_player_cache_result", params);

        // Closes the window, so later calls return early until playStartTime is positive again.
        playStartTime = 0;
    }

    public static final v1 getPlayer(ShortsPlayTracker $this) {
        return $this.player;
    }

    public static final int getEpisodeIndex(ShortsPlayTracker $this) {
        return $this.episodeIndex;
    }

    public static final Episodes getEpisode(ShortsPlayTracker $this) {
        return $this.episode;
    }

    public static final void reportPlayResult(ShortsPlayTracker $this, int n, Boolean b, Integer n2, String s) {
        $this.reportPlayResult(n, b, n2, s);
    }

    public static final void setTxcStartTime(ShortsPlayTracker $this, long n) {
        $this.txcStartTime = n;
    }

    // Arguments whose bit is set in mask fall back to null
    static void reportPlayResult$default(ShortsPlayTracker $this, int n, Boolean b, Integer n2, String s, int mask, Object marker) {
        $this.reportPlayResult(n, (mask & 2) != 0 ? null : b, (mask & 4) != 0 ? null : n2, (mask & 8) != 0 ? null : s);
    }
}
