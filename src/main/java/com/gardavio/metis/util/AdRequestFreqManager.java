/*
 * Singleton that keeps timestamps of recorded ad requests per platform and per placement, and
 * counts how many fall inside a sliding window. recordRequest appends one timestamp to both
 * histories. The count methods prune out-of-window entries in place and return what remains. The
 * platform map is loaded from a serialized cache file at construction and saved on a background
 * thread after each platform count. Placement history lives only in memory.
 */
package com.gardavio.metis.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * 广告请求频率管理类
 */
public class AdRequestFreqManager {

    /**
     * Cached pool used only for saving the platform cache off the caller's thread.
     */
    private ExecutorService executor;
    /**
     * volatile so the double-checked getInstance never returns a partly built instance.
     */
    private volatile static AdRequestFreqManager instance;

    /**
     * Platform to request timestamps in ms; this is the map that is persisted.
     */
    private ConcurrentHashMap<Integer, CopyOnWriteArrayList<Long>> platformRequestTimeMap;
    private ConcurrentHashMap<String, CopyOnWriteArrayList<Long>> placementRequestTimeMap;

    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private int platformWindowMs = 30 * 60 * 1000; //platform 30分钟

    /**
     * 15 * 1000 = 15,000 ms.
     */
    private int placementWindowMs = 15 * 1000;

    /**
     * Public, so each direct construction reloads the cache and makes its own thread pool.
     */
    public AdRequestFreqManager() {
        Logger.log("AdRequestFreqManager", "AdRequestFreqManager create == ");
        executor = Executors.newCachedThreadPool();

        Object temp = CacheUtil.loadObject("metis_request_times_list.cache");
        if (temp != null) {
            try {
                // A file holding a different type fails this cast with ClassCastException, which
                // falls back to an empty map. The generic element types are not checked here.
                platformRequestTimeMap = (ConcurrentHashMap<Integer, CopyOnWriteArrayList<Long>> ) temp;
                Logger.log("AdRequestFreqManager", "read config mPlatformRequestTimeList == " + platformRequestTimeMap.toString() );
            }catch (Exception e) {
                platformRequestTimeMap = new ConcurrentHashMap<>();
            }
        } else {
            platformRequestTimeMap = new ConcurrentHashMap<>();
        }

        // Not restored from disk, so placement counts start empty in each process.
        placementRequestTimeMap = new ConcurrentHashMap<>();
    }

    private void persistCache() {
        if (executor != null) {
            // Serializes the live map; lists may still change while it is being written.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    CacheUtil.saveObject("metis_request_times_list.cache", platformRequestTimeMap);
                }
            });
        }
    }

    public static AdRequestFreqManager getInstance() {
        if (instance == null) {
            synchronized (AdRequestFreqManager.class) {
                if (instance == null) {
                    instance = new AdRequestFreqManager();
                }
            }
        }
        return instance;
    }

    public void recordRequest(int platform, String placementId) {
        // One timestamp is shared so both histories record the same instant.
        Long currentTime = System.currentTimeMillis();
        recordPlatformTime(currentTime, platform);
        recordPlacementTime(currentTime, placementId);
    }

    private void recordPlatformTime(Long requestTime, int platform) {
        CopyOnWriteArrayList<Long> platformTimeList;
        // If another thread inserts the key between containsKey and putIfAbsent, this thread
        // appends to that thread's list, so no timestamp is lost.
        if (platformRequestTimeMap.containsKey(platform)) {
            platformTimeList = platformRequestTimeMap.get(platform);

            if (platformTimeList != null) {
                platformTimeList.add(requestTime);
            }
        } else {
            platformTimeList = new CopyOnWriteArrayList<>();
            platformTimeList.add(requestTime);

            CopyOnWriteArrayList<Long> existing = platformRequestTimeMap.putIfAbsent(platform, platformTimeList);
            if (existing != null) {
                existing.add(requestTime);
                platformTimeList = existing;
            }
        }

        Logger.log("AdRequestFreqManager", "dealByPlatform " +
                "platform : " + platform + ", " +
                "platformTimeList >>> : " + (platformTimeList == null ? null : platformTimeList.toString()));

    }

    private void recordPlacementTime(Long requestTime, String placementId) {
        // An empty or null placement is not tracked.
        if (TextUtils.isEmpty(placementId)) {
            return;
        }

        CopyOnWriteArrayList<Long> placementTimeList;
        if (placementRequestTimeMap.containsKey(placementId)) {
            placementTimeList = placementRequestTimeMap.get(placementId);

            if (placementTimeList != null) {
                placementTimeList.add(requestTime);
            }
        } else {
            placementTimeList = new CopyOnWriteArrayList<>();
            placementTimeList.add(requestTime);

            CopyOnWriteArrayList<Long> existing = placementRequestTimeMap.putIfAbsent(placementId, placementTimeList);
            if (existing != null) {
                existing.add(requestTime);
                placementTimeList = existing;
            }
        }

        Logger.log("AdRequestFreqManager", "dealByPlacementId " +
                "placementId : " + placementId + ", " +
                "placementTimeList <<< : " + (placementTimeList == null ? null : placementTimeList.toString()));

    }

    public int getPlatformRequestNum(int platform) {
        // An unknown platform gives 1, the same as an empty list in countRecent.
        if (platformRequestTimeMap.containsKey(platform)) {
            CopyOnWriteArrayList<Long> platformTimeList =
                    platformRequestTimeMap.get(platform);

            int num = countRecent(platformTimeList, platformWindowMs);

            Logger.log("AdRequestFreqManager", "getPlatformRequestNum >>> : " + num);

            // Saved after pruning, so the file holds only in-window timestamps.
            persistCache();

            return num;
        } else {
            return 1;
        }
    }

    public int getPlacementRequestNum(String placementId) {
        if (placementId != null && placementRequestTimeMap.containsKey(placementId)) {
            CopyOnWriteArrayList<Long> placementTimeList =
                    placementRequestTimeMap.get(placementId);

            int num = countRecent(placementTimeList, placementWindowMs);

            Logger.log("AdRequestFreqManager", "getPlacementRequestNum <<< : " + num);

            return num;
        }

        return 1;
    }

    /**
     * Collects timestamps more than windowMs from now in either direction, removes them and
     * returns the remaining size. With a window of 15,000 ms at now = 100,000, the list [80,000,
     * 90,000, 99,000] loses 80,000 and returns 2. A null or empty list returns 1.
     */
    private int countRecent(CopyOnWriteArrayList<Long> timeList, int windowMs) {
        if (timeList != null && timeList.size() > 0) {
            List<Long> removeList = new ArrayList<>();
            try {
                for (Long item : timeList) {
                    if (Math.abs(System.currentTimeMillis() - item) > windowMs) {
                        removeList.add(item);
                    }
                }
            }catch (Exception e) {
            }

            Logger.log("AdRequestFreqManager", "calculateNums " +
                    "remove == :" + removeList.size() +
                    ", list : " + removeList.toString());


            timeList.removeAll(removeList);


            // Returns 0 if every entry was pruned, unlike the 1 returned for a list that was
            // already empty.
            return timeList.size();
        }

        return 1;
    }
}
