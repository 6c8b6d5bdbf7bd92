/*
 * Builds and sends per-request ad telemetry. createRequestState stamps a random id, wall-clock and
 * monotonic start times, and the placement's previous request time. The caller later passes the
 * same object to fillResult with the result, which may be a list, a count or a single ad.
 * fillResult derives the fill time, count and hash list, then sends "AD_REQUEST_EVENT" through
 * Metis.trackUsage, adding request frequencies from AdRequestFreqManager. recordRequest feeds that
 * manager separately, so the reported frequencies cover whatever was recorded before fillResult
 * runs.
 */
package com.gardavio.metis.tracking;

import android.os.SystemClock;
import android.text.TextUtils;

import com.gardavio.metis.Metis;
import com.gardavio.metis.model.AdRequestStateMessage;
import com.gardavio.metis.util.AdRequestFreqManager;
import com.gardavio.metis.util.MetisUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * 广告请求上报
 */
public class AdRequestTracker {

    /**
     * Maps placement id to the wall-clock ms of its latest createRequestState; created on the
     * first non-empty placement.
     */
    private static ConcurrentHashMap<String, Long> lastRequestTimeMap;

    /**
     * 创建某次请求广告的状态上报对象
     * @param adPlatformVersion 广告平台版本
     * @param tu tu
     * @param platform 广告平台
     * @param placementId placement id
     * @param requestAdType 请求广告的类型
     * @param requestAdNum 请求的广告数量
     * @return State对象
     */
    public static AdRequestStateMessage createRequestState(String adPlatformVersion,
                                                           int tu, int platform, String placementId,
                                                           String requestAdType, int requestAdNum) {
        AdRequestStateMessage stateMessage = new AdRequestStateMessage();
        stateMessage.requestId = generateRequestId();
        stateMessage.sdkVersion = adPlatformVersion;
        stateMessage.tu = tu;
        stateMessage.platform = platform;
        stateMessage.placementId = placementId;
        stateMessage.requestAdTime = System.currentTimeMillis();
        // Takes the previous time and stores this one in a single step, so the next request on
        // this placement reports the current time.
        stateMessage.lastRequestAdTime = swapLastRequestTime(placementId, stateMessage.requestAdTime);
        // Monotonic start, so fillResult measures the duration even if the wall clock changes
        // meanwhile.
        stateMessage.requestAdElapsedTime = SystemClock.elapsedRealtime();
        stateMessage.requestAdType = requestAdType;
        stateMessage.requestAdNum = requestAdNum;
        return stateMessage;
    }

    /**
     * A List gives its size, an Integer is taken as the count itself, null gives 0 and any other
     * object gives 1. For example, a list of 3 ads gives 3 and Integer 5 gives 5.
     */
    private static int countFilled(Object object) {
        if (object instanceof List) {
            List list = (List) object;
            if (list != null) {
                return list.size();
            }
            return 0;
        } else if (object instanceof Integer) {
            return (Integer) object;
        } else {
            return object != null ? 1 : 0;
        }
    }

    /**
     * 填充广告请求结果，并上报广告状态
     * @param stateMessage 状态对象
     * @param result 请求成功的广告数量或列表
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     */
    public static void fillResult(AdRequestStateMessage stateMessage,
                                   Object result, int errorCode, String errorMessage) {
        if (stateMessage == null) {
            return;
        }

        // Wall-clock start plus monotonic duration: a start of 1,000,000 with 250 ms elapsed gives
        // 1,000,250.
        stateMessage.filledAdTime = (SystemClock.elapsedRealtime() - stateMessage.requestAdElapsedTime + stateMessage.requestAdTime);
        stateMessage.filledAdNum = countFilled(result);
        stateMessage.adHashCodeList = toHashCodeString(result);
        stateMessage.errorCode = errorCode;
        stateMessage.errorMsg = errorMessage;

        // Frequency counts are read at this moment, inside reportEvent.
        reportEvent(stateMessage);
    }

    /**
     * 记录一次广告请求
     * @param platform 广告平台
     * @param placementId placement id
     */
    public static void recordRequest(int platform, final String placementId) {
        AdRequestFreqManager.getInstance().recordRequest(platform, placementId);
    }

    /**
     * 生成 32 位的随机请求 Id
     */
    public static String generateRequestId() {
        // A 36-character UUID minus 4 hyphens leaves 32 hex characters, which are then
        // upper-cased.
        String randomId = UUID.randomUUID().toString().replace("-", "");
        return randomId.toUpperCase();
    }

    /**
     * 获取广告对象的 hash code 列表, 最外层无论 是列表还是单个对象都不会用括号包裹
     */
    private static String toHashCodeString(Object object) {
        // A List contributes each element's hashCode. An Integer is a count, not an ad, so it
        // contributes nothing, and neither does null; both give an empty string.
        List<Integer> codeList = new ArrayList<>();
        if (object instanceof List) {
            List list = (List) object;
            if (list != null) {
                for (Object o : list) {
                    codeList.add(o.hashCode());
                }
            }
        } else if (object != null && !(object instanceof Integer)) {
            codeList.add(object.hashCode());
        }
        // "[12, -34]" becomes "12,-34"; minus signs of negative hash codes stay.
        return codeList.toString().replace("[", "").replace("]", "").replace(" ", "");
    }

    private static long swapLastRequestTime(String placementId, long time) {
        // A null or empty placement is neither looked up nor stored.
        if (TextUtils.isEmpty(placementId)) {
            return 0;
        }

        long last;
        if (lastRequestTimeMap == null) {
            lastRequestTimeMap = new ConcurrentHashMap<>();
        }

        // 0 means no earlier request in this process. For example, calls at 1000 and then 5000
        // return 0 and then 1000.
        if (lastRequestTimeMap.containsKey(placementId)) {
            last = lastRequestTimeMap.get(placementId);
        } else {
            last = 0;
        }

        lastRequestTimeMap.put(placementId, time);

        return last;
    }

    /**
     * 发送上报数据
     */
    private static void reportEvent(AdRequestStateMessage stateMessage) {
        // Event keys are fixed strings; the event consumer must keep the same names.
        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_platform_version", stateMessage.sdkVersion);
        map.put("process_name", MetisUtil.getProcessType(Metis.sdkName));
        map.put("ad_request_id", stateMessage.requestId);
        map.put("ad_uuid_list", stateMessage.adHashCodeList);
        map.put("ad_tu", stateMessage.tu);
        map.put("ad_type", stateMessage.requestAdType);
        map.put("ad_platform", stateMessage.platform);
        map.put("ad_placement", stateMessage.placementId);
        map.put("ad_request_num", stateMessage.requestAdNum);
        map.put("ad_request_time", stateMessage.requestAdTime);
        map.put("ad_placement_last_request_time", stateMessage.lastRequestAdTime);
        map.put("ad_filled_num", stateMessage.filledAdNum);
        map.put("ad_filled_time", stateMessage.filledAdTime);
        map.put("ad_error_code", stateMessage.errorCode);
        map.put("ad_error_msg", stateMessage.errorMsg);
        // Counts this platform's recorded requests in the last 30 minutes, or 1 if it was never
        // recorded. This call also writes the platform cache.
        map.put("ad_single_request_freq_platform",
                AdRequestFreqManager.getInstance().getPlatformRequestNum(stateMessage.platform));
        // Counts this placement's recorded requests in the last 15 seconds, or 1 if it has no
        // entry.
        map.put("ad_single_request_freq_placement",
                AdRequestFreqManager.getInstance().getPlacementRequestNum(stateMessage.placementId));

        Metis.getInstance().trackUsage("AD_REQUEST_EVENT", map);
    }

}
