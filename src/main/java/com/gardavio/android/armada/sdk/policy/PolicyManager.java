/*
 * Rate-limits ad requests and shows per placement from one day of in-memory event history.
 * recordEvent, or logEvent, which parses a text value, appends each event under two keys. One key
 * is specific to the network id, placement and extra key; the other is shared by every network of
 * the placement. The event is then written to the policy content provider on a handler thread.
 * checkRequestPolicy and checkShowPolicy compare those lists with the PlatformPolicy of the given
 * key, installed through setPolicies, and deny writes its reason into the caller's params.
 */
package com.gardavio.android.armada.sdk.policy;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class PolicyManager {

    /** One counted event: its time and the value it was recorded with (a window in ms for NoFill). */
    private static final class Record {
        final long timestamp;
        /**
         * Only the NoFill check reads value; every count and interval uses timestamp alone.
         */
        final long value;

        Record(long timestamp, long value) {
            this.timestamp = timestamp;
            this.value = value;
        }
    }

    /**
     * 86,400,000 ms. It is both the trimming window and the lookback of the daily counts.
     */
    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);

    private final Context context;
    /**
     * Maps key text to records in insertion order, oldest first. It is touched only inside
     * synchronized methods, so the lists need no lock of their own.
     */
    private final Map<String, LinkedList<Record>> records = new HashMap<>();
    /**
     * Volatile and replaced whole by setPolicies, so a check sees either the old map or the new
     * one, never a half-filled one.
     */
    private volatile Map<String, PlatformPolicy> policies = new HashMap<>();
    /**
     * Created on the first persist, under this object's lock.
     */
    private Handler writeHandler;

    public PolicyManager(Context context) {
        // A null context leaves context null, which makes persist do nothing; otherwise the
        // application context is kept.
        this.context = context == null ? null : context.getApplicationContext();
    }

    /**
     * Example: Click, network 7, placement p and extra key x give Click|7|p|x. A null placement or
     * extra key becomes the text null.
     */
    private static String keyOf(PolicyEvent event, int networkId, String placement, String extraKey) {
        return event.name() + "|" + networkId + "|" + placement + "|" + extraKey;
    }

    /**
     * Example: Click|*|p. The star never matches the text of an int network id, so this key cannot
     * collide with one from keyOf, and it collects every network and extra key of the placement.
     */
    private static String platformKeyOf(PolicyEvent event, String placement) {
        return event.name() + "|*|" + placement;
    }

    private synchronized void add(String key, long now, long value) {
        LinkedList<Record> list = records.get(key);
        if (list == null) {
            list = new LinkedList<>();
            records.put(key, list);
        }
        list.add(new Record(now, value));
        // only the last day is kept
        while (!list.isEmpty() && now - list.getFirst().timestamp > DAY_MS) {
            // Example: with now at 100,000,000, a record at 13,000,000 is 87,000,000 ms old and is
            // dropped, while one at 13,600,000 is exactly a day old and stays.
            list.removeFirst();
        }
    }

    /**
     * Counts records at or after since, scanning the whole list; a key never seen gives 0. A list
     * is trimmed only when its own key is added to, so older records may remain, and this time
     * filter is what bounds the count.
     */
    private synchronized int countSince(String key, long since) {
        LinkedList<Record> list = records.get(key);
        if (list == null) {
            return 0;
        }
        int count = 0;
        for (Record record : list) {
            if (record.timestamp >= since) {
                count++;
            }
        }
        return count;
    }

    /**
     * Newest record of the key, or null when the key has none.
     */
    private synchronized Record last(String key) {
        LinkedList<Record> list = records.get(key);
        return list == null || list.isEmpty() ? null : list.getLast();
    }

    /** Stores the event in the policy provider (PolicyEvent's uri), off the caller's thread. */
    private void persist(final PolicyEvent event, final int networkId, final String placement, final String extraKey, final long now) {
        // Without a context nothing is stored, though the in-memory records already count.
        if (context == null) {
            return;
        }
        synchronized (this) {
            if (writeHandler == null) {
                writeHandler = PolicyHandlerFactory.INSTANCE.invoke();
            }
        }
        // The insert runs on the handler's thread. An exception there is printed and dropped, so a
        // failed write never reaches the caller or removes the in-memory record.
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                // Columns: placement goes to platform, networkId to space and extraKey to
                // placement.
                values.put("platform", placement);
                values.put("type", event.name());
                values.put("space", networkId);
                values.put("placement", extraKey);
                values.put("timestamp", now);
                try {
                    context.getContentResolver().insert(event.getUri$novel_app(context), values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each event is keyed by type, network id, placement and extra key; value is the amount
     * recorded. Returns how many events of that key the last day holds, this one included.
     */
    public int recordEvent(PolicyEvent event, int networkId, String placement, String extraKey, long value) {
        long now = System.currentTimeMillis();
        add(keyOf(event, networkId, placement, extraKey), now, value);
        // The platform-wide key drops networkId and extraKey; request limits and show caps count
        // under this key.
        add(platformKeyOf(event, placement), now, value);
        persist(event, networkId, placement, extraKey, now);
        // Counted after adding, so the first event of a key in a day returns 1.
        return countSince(keyOf(event, networkId, placement, extraKey), now - DAY_MS);
    }

    /** Events of that key in the last day. */
    public long getEventValue(PolicyEvent event, int networkId, String placement, String extraKey) {
        return countSince(keyOf(event, networkId, placement, extraKey), System.currentTimeMillis() - DAY_MS);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Arguments come in a different order than in recordEvent. A value that is not a whole number,
     * including null, is recorded as 0, which for NoFill blocks nothing.
     */
    public void logEvent(PolicyEvent event, String placement, String extraKey, int networkId, String value) {
        long amount = 0;
        try {
            amount = Long.parseLong(value);
        } catch (NumberFormatException ignored) {
        }
        recordEvent(event, networkId, placement, extraKey, amount);
    }

    public void setPolicies(Map<String, PlatformPolicy> policies) {
        // Copies the given map, so later changes to it have no effect. Null installs an empty map,
        // which lets every check pass except the no-fill window.
        this.policies = policies == null ? new HashMap<String, PlatformPolicy>() : new HashMap<>(policies);
    }

    /**
     * The request check has the same signature as the show check; params carries extra context for
     * the rule named by key. key names the platform whose policy applies; a failed check puts its
     * reason into params under "policy_reason".
     */
    public boolean checkRequestPolicy(String key, int networkId, String placement, String extraKey, HashMap<String, Object> params) {
        long now = System.currentTimeMillis();
        // a no-fill forbids requests for the window it was recorded with
        Record noFill = last(keyOf(PolicyEvent.NoFill, networkId, placement, extraKey));
        // Runs before the policy lookup, so it applies even when key has no policy. Example:
        // NoFill recorded with 30,000 at time t denies requests until t+30,000; a value of 0 or
        // less never denies.
        if (noFill != null && noFill.value > 0 && now - noFill.timestamp < noFill.value) {
            return deny(params, "no_fill_forbidden");
        }
        PlatformPolicy policy = policies.get(key);
        if (policy == null) {
            return true;
        }
        // Checking records nothing: the interval and limits below see only requests logged through
        // recordEvent or logEvent. Example: a limit time of 5,000 ms with the last request 2,000
        // ms ago denies.
        Record lastRequest = last(keyOf(PolicyEvent.Request, networkId, placement, extraKey));
        if (policy.getPlacementRequestLimitTime() > 0 && lastRequest != null
                && now - lastRequest.timestamp < policy.getPlacementRequestLimitTime()) {
            return deny(params, "placement_request_interval");
        }
        // Each limit counts the placement's platform-wide requests within its duration and denies
        // once the count reaches times. Example: times 3 and duration 60,000 with three requests
        // in the last minute denies the fourth. A limit whose times or duration is 0 is skipped.
        for (PlatformPolicy.RequestLimit limit : policy.getRequestLimits()) {
            if (limit.getTimes() > 0 && limit.getDuration() > 0
                    && countSince(platformKeyOf(PolicyEvent.Request, placement), now - limit.getDuration()) >= limit.getTimes()) {
                return deny(params, "request_limit " + limit);
            }
        }
        return true;
    }

    /**
     * Returns the installed map itself, not a copy.
     */
    public Map<String, PlatformPolicy> getPolicies() {
        return policies;
    }

    /** Daily impression and click caps and the fast-click rule of the platform named by key. */
    public boolean checkShowPolicy(String key, int networkId, String placement, String extraKey, HashMap<String, Object> params) {
        PlatformPolicy policy = policies.get(key);
        if (policy == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Caps of 0 or less are off. The checks run impression, click, then fast click, and the
        // first to fail names the reason. Example: an impression limit of 10 with 10 impressions
        // in the last day denies.
        if (policy.getImpressionTimesLimit() > 0
                && countSince(platformKeyOf(PolicyEvent.Impression, placement), now - DAY_MS) >= policy.getImpressionTimesLimit()) {
            return deny(params, "impression_limit");
        }
        if (policy.getClickTimesLimit() > 0
                && countSince(platformKeyOf(PolicyEvent.Click, placement), now - DAY_MS) >= policy.getClickTimesLimit()) {
            return deny(params, "click_limit");
        }
        // Fast clicks are counted over fastClickTimeLimit ms instead of a day.
        if (policy.getFastClickTimes() > 0 && policy.getFastClickTimeLimit() > 0
                && countSince(platformKeyOf(PolicyEvent.FastClick, placement), now - policy.getFastClickTimeLimit()) >= policy.getFastClickTimes()) {
            return deny(params, "fast_click_limit");
        }
        return true;
    }

    /**
     * params may be null; false is returned either way, so callers can return this result
     * directly.
     */
    private static boolean deny(HashMap<String, Object> params, String reason) {
        if (params != null) {
            params.put("policy_reason", reason);
        }
        return false;
    }
}
