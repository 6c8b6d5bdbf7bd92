/*
 * Keeps the in-memory set of push events and their display counters, decides which events may be
 * shown now, and records displays and clicks. initialize loads stored events and then reloads each
 * counter's count, timestamp and user token from RemoteConfig; onNewArrival sends incoming events
 * through the same addOrUpdateEvent path and saves the accepted ones. Events without a trigger
 * wait in a pending list that getAvailableEvents offers once. Triggered events are kept by push id
 * and filtered by validity window, show count, interval, user and targeting. A read-write lock
 * guards the event and counter maps, and counter persistence runs on RemoteConfig.EXECUTOR.
 */
package com.fenreto.opa.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.cloud.basic.log.SdkLog;
import com.cloud.push.ClientProfile;
import com.cloud.push.OpaHelper;
import com.cloud.opa.analytics.PushRecorder;
import com.cloud.opa.model.RequestState;
import com.cloud.opa.push.PushChannels;
import com.fenreto.e.EdStatus;
import com.fenreto.i.Rec;
import com.fenreto.opa.response.ComparableDimension;
import com.fenreto.opa.response.Dimension;
import com.fenreto.opa.response.PushEvent;
import com.fenreto.opa.response.ShowTarget;
import com.fenreto.opa.response.ShowTrigger;
import com.fenreto.opa.response.TriggerCartesian;
import com.fenreto.opa.response.TriggerSimple;
import com.fenreto.opa.response.TriggerValidity;
import com.fenreto.s.PushMeta;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton reached through getInstance; private helpers such as addOrUpdateEvent, removeEvent and
 * isAvailable run only from methods that already hold the lock.
 */
class PushEventManager {
    private static final String TAG = "k";

    /**
     * The write lock covers every change to events, counters and the counter values inside them;
     * getAvailableEvents reads under the read lock and takes the write lock only for its cleanup.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * just store new arrived events
     */
    private List<PushEvent> pendingEvents = new CopyOnWriteArrayList<>();

    /**
     * if event manager initialized
     */
    private volatile boolean initialized = false;

    /**
     * key is push_id
     */
    private HashMap<String, PushEvent> events = new HashMap<>();

    /**
     * counters keyed by push id and by push signature
     */
    private HashMap<String, RequestState> counters = new HashMap<>();

    private PushEventManager() {
    }

    /**
     * Holder idiom: the instance is built when InstanceHolder is first loaded, which the JVM does
     * once even with several threads.
     */
    static PushEventManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static PushEventManager instance = new PushEventManager();
    }

    /**
     * Entries that are null or lack a push id are skipped. The rest go through addOrUpdateEvent
     * with overrideFalls false, so expired ones are purged and logged as show blocks rather than
     * push blocks, and no PASS record is written.
     */
    private void restoreEvents() {
        List<PushEvent> localList = PushEventStorage.getInstance().loadAll();
        for (PushEvent event : localList) {
            if (event == null || TextUtils.isEmpty(event.getPushId())) {
                continue;
            }
            addOrUpdateEvent(event, false);
        }
    }

    /**
     * Reloads the counter values from storage.
     */
    private void refreshCounters() {
        // Only keys already in counters are refreshed, so this must run after restoreEvents has
        // created a counter for each kept event's push id and signature; each starts at 0 and is
        // overwritten here with the stored count, last display time and user token.
        RemoteConfig config = RemoteConfig.getInstance();
        for (Map.Entry<String, RequestState> entry : counters.entrySet()) {
            RequestState state = entry.getValue();
            state.setCount(config.getInt(state.getKey(), RemoteConfig.COLUMN_COUNT));
            state.setTimestamp(config.getLong(state.getKey(), RemoteConfig.COLUMN_TIMESTAMP));
            state.setToken(RemoteConfig.getInstance().getString(state.getKey(), RemoteConfig.COLUMN_USER_ID));
        }
    }

    /**
     * Any throwable during loading returns false without setting initialized, so
     * getAvailableEvents keeps returning an empty list; events added before the failure stay in
     * the maps.
     */
    boolean initialize() {
        lock.writeLock().lock();
        try {
            //load DB
            restoreEvents();
            // Order matters: the counters to refresh exist only after restoreEvents has run.
            refreshCounters();
            initialized = true;
        } catch (Throwable e) {
            return false;
        } finally {
            lock.writeLock().unlock();
        }
        return true;
    }

    /**
     * Returns true only when the event ends up in events as a new push id or a higher version than
     * the one held; onNewArrival saves it to storage only then. overrideFalls is true for fresh
     * arrivals and false for restored events, which changes how expiry and passing are recorded.
     */
    private boolean addOrUpdateEvent(PushEvent event, boolean overrideFalls) {
        PushMeta m = new PushMeta(event);
        //check whether event expired
        if (isExpired(event)) {
            // An expired new arrival is logged as a blocked push. An expired restored event is
            // logged as a blocked show only if its stored count is still below its allowed times,
            // so one that used up its shows is purged without a record.
            if (overrideFalls) {
                PushRecorder.recordPush(Rec.BLOCK, Rec.Info.BLOCK_EXPIRE, m);
            } else {
                if (isUnderTimesLimit(event)) {
                    OpaHelper.recordShow(EdStatus.BLOCK, EdStatus.Info.ED_BLOCK_EXPIRE, m);
                }
            }

            // Purges every trace: the stored event, the config rows keyed by push id and by
            // signature, and the in-memory event with both counters.
            PushEventStorage.getInstance().delete(event.getPushId());
            RemoteConfig.getInstance().delete(event.getPushId());
            RemoteConfig.getInstance().delete(event.getPushSignature());
            removeEvent(event);
            return false;
        }

        IRemoteListener listener = RemoteSystem.getInstance().getClient();
        if (listener != null) {
            // If the client rejects the event, it is dropped without touching the maps. A
            // RemoteException is only printed, and the event is then handled as if accepted.
            try {
                if (!listener.checkEvent(event, overrideFalls)) {
                    SdkLog.debug(TAG, "addOrUpdatePushEventInfo: error data schema");
                    return false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (overrideFalls) {
            PushRecorder.recordPush(Rec.PASS, null, m);
        }

        // Trigger-less events are never kept in events. A first sighting, or a higher version than
        // a held triggered event, is queued as pending, and queueEvent drops the triggered event
        // held under that id. Always returns false, so nothing is saved to storage from here.
        if (event.getTrigger() == null) {
            if (events.containsKey(event.getPushId())) {
                PushEvent previousEvent = events.get(event.getPushId());
                //version is big than before
                if (event.getVersion() > previousEvent.getVersion()) {
                    queueEvent(event);
                }
            } else {
                queueEvent(event);
            }
            return false;
        }

        //init counter
        if (!counters.containsKey(event.getPushId())) {
            counters.put(event.getPushId(), new RequestState(event.getPushId(), 0));
        }

        //signature counter
        if (!counters.containsKey(event.getPushSignature())) {
            counters.put(event.getPushSignature(), new RequestState(event.getPushSignature(), 0));
        }

        // An equal or lower version keeps the held event. Example: with version 3 held, an
        // arriving 3 returns false, while an arriving 4 replaces it and returns true.
        if (events.containsKey(event.getPushId())) {
            PushEvent previousEvent = events.get(event.getPushId());
            //version is big than before
            if (event.getVersion() > previousEvent.getVersion()) {
                events.put(event.getPushId(), event);
                return true;
            }
        } else { //push id not known yet
            events.put(event.getPushId(), event);
            return true;
        }
        return false;
    }

    /**
     * Storage and in-memory state are cleared only when a triggered event with this id is held.
     */
    private void queueEvent(PushEvent event) {
        pendingEvents.add(event);
        if (events.containsKey(event.getPushId())) {
            PushEventStorage.getInstance().delete(event.getPushId());
            removeEvent(event);
        }
    }

    /**
     * Removes the event and both of its counters from memory only; storage and config rows are
     * left to the caller.
     */
    private void removeEvent(PushEvent event) {
        events.remove(event.getPushId());
        counters.remove(event.getPushId());
        counters.remove(event.getPushSignature());
    }


    /**
     * The write lock is held only while the update is handed to RemoteConfig.EXECUTOR. The click
     * flag and time are written later on that executor, and no in-memory state changes.
     */
    void onEventClicked(final String pushId) {
        lock.writeLock().lock();
        try {
            SdkLog.warn(TAG, "onEventClicked: pushId:" + pushId);
            RemoteConfig.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    RemoteConfig.getInstance().update(pushId,
                            new String[]{RemoteConfig.COLUMN_CLICKED, RemoteConfig.COLUMN_CLICK_TIME},
                            new Object[]{true, System.currentTimeMillis()});
                }
            });
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * @return the four space-separated parts, or null if the signature does not have that form
     */
    private String[] parseSignature(String signature) {
        // Accepts only four space-separated parts whose last three have exactly three characters.
        // For example, "X abc def ghi" is returned split, but "X abc de ghi" gives null because
        // part 2 has two characters.
        String[] split = signature.split(" ");
        return split.length == 4 && split[1].length() == 3 && split[2].length() == 3 && split[3].length() == 3 ? split : null;
    }

    /**
     * A triggered, held event passes only if it has a push-id counter, the current user matches
     * the counter's token, the current time is inside a validity window, the show count is under
     * the limit and, when an interval is set, enough time has passed since the last show.
     */
    private boolean isAvailable(@Nullable PushEvent event) {
        // getAvailableEvents also passes the lookup for signature keys, which has no event, so
        // those keys are rejected here.
        if (event == null) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        RemoteConfig.getInstance();
        // Count
        RequestState state = counters.get(event.getPushId());
        RequestState signatureState = counters.get(event.getPushSignature());

        //the counter can't missed
        if (state == null) {
            return false;
        }

        // A missing signature counter counts as zero shows and no earlier display; it is not put
        // into the map.
        if (signatureState == null) {
            signatureState = new RequestState(event.getPushSignature(), 0);
        }

        String currentUserId = ClientProfile.getInstance().getUserId();
        String eventUserId = state.getToken();
        if (!isSameUser(currentUserId, eventUserId)) {
            SdkLog.warn(TAG, "checkAvaliable: user id is not match, " +
                    "currentUserId:" + currentUserId + ", eventUserId:" + eventUserId);
            return false;
        }

        //check Presentation Time
        if (!isInPresentationTime(event.getTrigger().getValidity())) {
            return false;
        }

        // The higher of the two counts and the later of the two timestamps are used, so events
        // sharing a signature share both the limit and the interval. A times value of 0 means one
        // show.
        int count = Math.max(state.getCount(), signatureState.getCount());
        int times = event.getTrigger().getTimes(); //present times
        if (times == 0) {
            times = 1;
        }
        long presentationTs = Math.max(state.getTimestamp(), signatureState.getTimestamp());
        long interval = event.getTrigger().getInterval();
        SdkLog.info(TAG, "checkAvaliable: already:" + count + ", promTimes:" + times + " " +
                "interval:" + interval + ", " +
                "currentTime:" + currentTimeMillis + ", lastPresentTS:" + presentationTs);
        // A count of -1 passes whatever times is. interval is in seconds and is compared against
        // milliseconds. Example: times 3, count 2, interval 3600, last shown 1800000 ms ago gives
        // false, because 1800000 is not above 3600000; after 3600001 ms it gives true.
        if (count == -1 || count < times) {
            if (interval <= 0) {
                return true;
            } else if (Math.abs(currentTimeMillis - presentationTs) > interval * 1000) {
                SdkLog.warn(TAG, "checkAvaliable: it's time to presentation");
                return true;
            }
        }

        return false;
    }

    @VisibleForTesting
    boolean isExpired(PushEvent event) {
        ShowTrigger trigger = event.getTrigger();
        if (trigger == null) {
            return false;
        }

        TriggerValidity validity = trigger.getValidity();
        if (validity == null) {
            return true;
        }

        TriggerSimple[] simpleTriggers = validity.getSimple();
        TriggerCartesian cartesian = validity.getCartesian();
        long curTimestamp = System.currentTimeMillis();
        if (cartesian != null) {
            String endAt = cartesian.getEndDate() + " " + cartesian.getEndTime();
            Date date = DateParser.parse(endAt);
            if (curTimestamp < date.getTime()) {
                SdkLog.warn(TAG, "checkWhetherEventExpire: 1 curTimestamp:" + curTimestamp + ", endTime:" + date.getTime());
                SdkLog.warn(TAG, "checkWhetherEventExpire: 1 false");
                return false;
            }
        }

        if (simpleTriggers != null) {
            for (TriggerSimple simpleTrigger : simpleTriggers) {
                Date date = DateParser.parse(simpleTrigger.getTo());
                if (curTimestamp < date.getTime()) {
                    SdkLog.warn(TAG, "checkWhetherEventExpire: 2 curTimestamp:" + curTimestamp + ", endTime:" + date.getTime());
                    SdkLog.warn(TAG, "checkWhetherEventExpire: 2 false");
                    return false;
                }
            }
        }

        SdkLog.warn(TAG, "checkWhetherEventExpire: true");
        return true;
    }

    @VisibleForTesting
    boolean isSameUser(String currentUserId, String eventUserId) {
        return TextUtils.isEmpty(currentUserId) && TextUtils.isEmpty(eventUserId) ||
                TextUtils.equals(currentUserId, eventUserId);
    }

    /**
     * Reads the persisted count from RemoteConfig instead of the in-memory counter, which is what
     * is available during restore before refreshCounters runs. A missing trigger or times of 0
     * allows one show. Example: times 2 with stored count 1 gives true.
     */
    private boolean isUnderTimesLimit(PushEvent event) {
        String pushId = event.getPushId();
        ShowTrigger trigger = event.getTrigger();
        int presentTimes = 1;
        if (trigger != null) {
            presentTimes = trigger.getTimes();
            if (presentTimes == 0) {
                presentTimes = 1;
            }
        }
        int count = RemoteConfig.getInstance().getInt(pushId, RemoteConfig.COLUMN_COUNT);
        return count < presentTimes;
    }

    @VisibleForTesting
    boolean isInPresentationTime(TriggerValidity validity) {
        TriggerCartesian cartesian = validity.getCartesian();
        TriggerSimple[] simples = validity.getSimple();
        long currentTime = System.currentTimeMillis();
        if (cartesian != null) {
            // One day in milliseconds, 86400000.
            long days = 24 * 60 * 60000;
            long start = DateParser.parse(cartesian.getStartDate() + " " + cartesian.getStartTime()).getTime();
            long dayStart = DateParser.parse(cartesian.getStartDate() + " " + cartesian.getEndTime()).getTime();
            long end = DateParser.parse(cartesian.getEndDate() + " " + cartesian.getEndTime()).getTime();
            // start and dayStart bound the current day's window, and both advance a day per pass
            // until the window end passes the overall end. Example: 09:00 to 18:00 with endDate
            // two days after startDate checks three windows, and 20:00 on the first day falls in
            // none of them.
            while (dayStart <= end) {
                if (currentTime > start && currentTime < dayStart) {
                    return true;
                }
                start += days;
                dayStart += days;
            }
        }

        if (simples != null) {
            for (TriggerSimple simple : simples) {
                Date from = DateParser.parse(simple.getFrom());
                Date to = DateParser.parse(simple.getTo());
                SdkLog.info(TAG, "checkWhetherEventPresentByTime: (seconds) from:" + from.getTime() / 1000 +
                        ", currentTime:" + currentTime / 1000 + ", to:" + to.getTime() / 1000);
                if (currentTime > from.getTime() && currentTime < to.getTime()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records one display by bumping both counters in memory under the lock and setting their
     * timestamps to now. The new counts are then written to RemoteConfig in the background through
     * RunnableTask, which reports the outcome to callback.
     */
    void onEffectiveDisplay(final String pushId, final String pushSignature,
                            final EventCallback callback) {
        lock.writeLock().lock();
        try {
            SdkLog.warn(TAG, "onEffectiveDisplay: pushId:" + pushId);
            final RemoteConfig config = RemoteConfig.getInstance();
            final long now = System.currentTimeMillis();

            //calc push counter
            final RequestState rs = counters.get(pushId);
            if (rs != null) {
                rs.increment();
                rs.setTimestamp(now);
            }

            // count is the bumped value minus one, so count + 1 below writes the in-memory value.
            // With no push-id counter, the stored count becomes 1. Example: 2 is incremented to 3,
            // count is 2, and 3 is written.
            final int count = rs != null ? rs.getCount() - 1 : 0;
            //calc signature counter
            final RequestState sessionState = counters.get(pushSignature);
            if (sessionState != null) {
                sessionState.increment();
                sessionState.setTimestamp(now);
            } else {
                RequestState s = new RequestState(pushSignature, 1);
                s.setTimestamp(now);
                counters.put(pushSignature, s);
            }

            final int signatureCount = sessionState != null ? sessionState.getCount() - 1 : 0;
            // The values are captured as finals before the task runs, so the write uses the state
            // at this call.
            new RunnableTask(new Runnable() {
                @Override
                public void run() {
                    String[] columns = {RemoteConfig.COLUMN_COUNT, RemoteConfig.COLUMN_TIMESTAMP, RemoteConfig.COLUMN_DISPLAYED};
                    Object[] params = {count + 1, now, true};
                    boolean res = !config.update(pushId, columns, params);

                    Object[] sessionParams = {signatureCount + 1, now, true};
                    if (!config.update(pushSignature, columns, sessionParams)) {
                        res = true;
                    }

                    // If either update fails, this throws, and RunnableTask turns that into a
                    // false result, so callback gets onFinished without onSuccess. The in-memory
                    // counters keep the bump either way.
                    if (res) {
                        throw new RuntimeException();
                    }
                }
            }, callback).executeOnExecutor(RemoteConfig.EXECUTOR);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @VisibleForTesting
    boolean matchesTarget(ShowTarget target) {
        if (target == null) {
            return true;
        }

        Context context = OpaManager.getInstance().getContext();
        if (context == null) {
            return false;
        }

        Dimension appName = target.getAppName();
        if (appName != null &&
                !DimensionFilter.matches(appName, ClientProfile.getInstance().getAppName())) {
            return false;
        }

        ComparableDimension appVersion = target.getAppVersion();
        if (appVersion != null &&
                !DimensionFilter.matches(appVersion, ClientProfile.getInstance().getAppVersion())) {
            return false;
        }

        Dimension packageName = target.getPackageName();
        if (packageName != null &&
                !DimensionFilter.matches(packageName, context.getPackageName())) {
            return false;
        }

        Dimension channelCode = target.getChannelCode();
        if (channelCode != null &&
                !DimensionFilter.matches(channelCode, ClientProfile.getInstance().getChannelCode())) {
            return false;
        }

        Dimension deviceInfo = target.getDeviceInfo();
        if (deviceInfo != null &&
                !DimensionFilter.matches(deviceInfo, Build.MODEL)) {
            return false;
        }

        Dimension language = target.getLanguage();
        if (language != null &&
                !DimensionFilter.matches(language, Locale.getDefault().getLanguage())) {
            return false;
        }

        Dimension manufacturer = target.getManufacturer();
        if (manufacturer != null &&
                !DimensionFilter.matches(manufacturer, Build.MANUFACTURER)) {
            return false;
        }

        Dimension recommendChannel = target.getRecommendChannel();
        if (recommendChannel != null &&
                !DimensionFilter.matches(recommendChannel, ClientProfile.getInstance().getRecommendChannel())) {
            return false;
        }

        Dimension region = target.getRegion();
        if (region != null &&
                !DimensionFilter.matches(region, ClientProfile.getInstance().getRegion())) {
            return false;
        }

        ComparableDimension apiLevel = target.getApiLevel();
        if (apiLevel != null &&
                !DimensionFilter.matches(apiLevel, String.valueOf(Build.VERSION.SDK_INT))) {
            return false;
        }

        // The cc dimensions are matched against parts 1 to 3 of the channel code. When the code
        // does not parse, the fallback leaves those parts null, so any cc dimension that is set is
        // matched against null.
        if (target.getCcManufacture() != null
                || target.getCcVersion() != null
                || target.getCcRelease() != null) {
            String pcc = ClientProfile.getInstance().getChannelCode();
            String[] signatures = parseSignature(pcc);
            if (signatures == null) {
                signatures = new String[]{"OEM", null, null, null};
            }

            Dimension dimension = target.getCcManufacture();
            if (dimension != null &&
                    !DimensionFilter.matches(dimension, signatures[1])) {
                return false;
            }

            dimension = target.getCcVersion();
            if (dimension != null &&
                    !DimensionFilter.matches(dimension, signatures[2])) {
                return false;
            }

            ComparableDimension version = target.getCcRelease();
            if (version != null &&
                    !DimensionFilter.matches(version, signatures[3])) {
                return false;
            }
        }

        // Same scheme for the recommend channel.
        if (target.getRcManufacture() != null
                || target.getRcVersion() != null
                || target.getRcRelease() != null) {
            String pcc = ClientProfile.getInstance().getRecommendChannel();
            String[] signatures = parseSignature(pcc);
            if (signatures == null) {
                signatures = new String[]{"OEM", null, null, null};
            }

            Dimension dimension = target.getRcManufacture();
            if (dimension != null &&
                    !DimensionFilter.matches(dimension, signatures[1])) {
                return false;
            }

            dimension = target.getRcVersion();
            if (dimension != null &&
                    !DimensionFilter.matches(dimension, signatures[2])) {
                return false;
            }

            ComparableDimension version = target.getRcRelease();
            if (version != null &&
                    !DimensionFilter.matches(version, signatures[3])) {
                return false;
            }
        }

        // The VIP flag is matched as the string 1 or 0.
        Dimension isVip = target.getIsVip();
        if (isVip != null && !DimensionFilter.matches(isVip,
                ClientProfile.getInstance().isVip() ? "1" : "0")) {
            return false;
        }

        // Ads and SDK versions go through matchesVersion rather than matches.
        ComparableDimension adsVersion = target.getAdsVersion();
        if (adsVersion != null && !DimensionFilter.matchesVersion(adsVersion, ClientProfile.getInstance().getAdsVersion())) {
            return false;
        }

        ComparableDimension sdkVersion = target.getSdkVersion();
        if (sdkVersion != null
                && !DimensionFilter.matchesVersion(sdkVersion, PushChannels.getSdkVersion())) {
            return false;
        }

        return true;
    }

    @Nullable
    List<PushEvent> getAvailableEvents() {
        List<PushEvent> list = new ArrayList<>();
        ArrayList<String> pushKeys = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        ArrayList<PushEvent> offered = new ArrayList<>();
        boolean needClear = false;
        lock.readLock().lock();
        try {
            if (!initialized) {
                return list;
            }
            ArrayList<String> filteredKeys = new ArrayList<>();
            ArrayList<String> filteredSignatures = new ArrayList<>();
            // counters holds both push-id and signature keys, and only push-id keys find an event.
            // HashMap order decides which of two same-signature events is listed; the other is
            // logged as blocked and queued for removal.
            for (Map.Entry<String, RequestState> entry : counters.entrySet()) {
                String pushId = entry.getKey();
                SdkLog.info(TAG, "checkPush: pushId:" + pushId);
                PushEvent event = events.get(pushId);

                if (!isAvailable(event) || !matchesTarget(event.getTarget())) {
                    continue;
                }

                if (!filteredSignatures.contains(event.getPushSignature())) {
                    list.add(event);
                    filteredKeys.add(pushId);
                    filteredSignatures.add(event.getPushSignature());
                } else {
                    OpaHelper.recordShow(EdStatus.BLOCK, EdStatus.Info.ED_BLOCK_CONTENT, new PushMeta(event));
                    // same signature under a different push id: collect it for removal
                    pushKeys.add(pushId);
                    signatures.add(event.getPushSignature());
                    needClear = true;
                }
            }

            // Pending events are offered once: every entry copied into offered, whether listed,
            // skipped or blocked, is removed from pendingEvents below. Those with a stored count
            // above zero, or whose id or signature is already listed, are dropped without a
            // record.
            if (!pendingEvents.isEmpty()) {
                RemoteConfig config = RemoteConfig.getInstance();
                offered.addAll(pendingEvents);
                for (PushEvent event : offered) {
                    if (config.getInt(event.getPushId(), RemoteConfig.COLUMN_COUNT) <= 0) {
                        //avoid duplicate push id or signature
                        if (filteredKeys.contains(event.getPushId())
                                || filteredSignatures.contains(event.getPushSignature())) {
                            continue;
                        }

                        // A pending event that fails targeting is logged as blocked and then
                        // dropped from the pending list like the others.
                        if (matchesTarget(event.getTarget())) {
                            list.add(event);
                            filteredKeys.add(event.getPushId());
                            filteredSignatures.add(event.getPushSignature());
                        } else {
                            OpaHelper.recordShow(EdStatus.BLOCK, EdStatus.Info.ED_BLOCK_TARGET, new PushMeta(event));
                        }
                    }
                }
                needClear = true;
            }
        } finally {
            lock.readLock().unlock();
        }

        // remove
        if (needClear) {
            // The cleanup takes the write lock only after the read lock is released, because
            // ReentrantReadWriteLock cannot upgrade a held read lock.
            lock.writeLock().lock();
            try {
                pendingEvents.removeAll(offered);
                for (String pushKey : pushKeys) {
                    PushEventStorage.getInstance().delete(pushKey);
                    events.remove(pushKey);
                    counters.remove(pushKey);
                }
                // A duplicate's signature counter is kept if any remaining event still uses it,
                // since the listed event shares that counter; events.remove above has already
                // dropped the duplicate, so it is not counted.
                for (String sign : signatures) {
                    boolean shared = false;
                    for (PushEvent remaining : events.values()) {
                        if (TextUtils.equals(sign, remaining.getPushSignature())) {
                            shared = true;
                        }
                    }
                    if (!shared) {
                        counters.remove(sign);
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        return list;
    }

    void onPushRemoved(String pushId) {
    }

    void onPushCancelled(String pushId) {
    }

    void onPushUpdated(String pushId, String signature) {
    }

    /**
     * Each event is handled as a fresh push: addOrUpdateEvent runs with overrideFalls true, and
     * the event is saved to storage only when it was stored as new or newer. If a counter exists
     * for its id and holds another user's token, the token is switched to the current user in
     * memory at once and in config on RemoteConfig.EXECUTOR.
     */
    public void onNewArrival(PushEvent[] events) {
        lock.writeLock().lock();
        try {
            for (PushEvent event : events) {
                boolean result = addOrUpdateEvent(event, true);
                if (result) {
                    PushEventStorage.getInstance().save(new PushEvent[]{event});
                }

                RequestState state = this.counters.get(event.getPushId());
                if (state != null) {
                    String eventUserId = state.getToken();
                    final String currentUserId = ClientProfile.getInstance().getUserId();

                    if (!isSameUser(eventUserId, currentUserId)) {
                        SdkLog.warn(TAG, "onNewArrival: user_id is different, " +
                                "eventUserId:" + eventUserId + ", currentUserId:" + currentUserId);
                        state.setToken(currentUserId);
                        final String pushId = event.getPushId();
                        RemoteConfig.EXECUTOR.execute(new Runnable() {
                            @Override
                            public void run() {
                                RemoteConfig.getInstance().updateValue(pushId,
                                        RemoteConfig.COLUMN_USER_ID, currentUserId);
                            }
                        });
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Runs a Runnable on the executor it is started with and turns the outcome into callbacks.
     * Success gives onSuccess then onFinished, while a thrown exception or cancellation gives only
     * onFinished; a RemoteException from the callback is ignored.
     */
    static class RunnableTask extends AsyncTask<Void, Integer, Boolean> {

        private Runnable task;
        private EventCallback callback;

        public RunnableTask(Runnable task, EventCallback callback) {
            this.task = task;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (callback != null) {
                try {
                    if (Boolean.TRUE.equals(result)) {
                        callback.onSuccess();
                    }
                    callback.onFinished();
                } catch (RemoteException ignored) {
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (callback != null) {
                try {
                    callback.onFinished();
                } catch (RemoteException ignored) {
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any Exception, such as the one onEffectiveDisplay throws on a failed write, becomes
            // FALSE; an Error is not caught here.
            try {
                task.run();
            } catch (Exception e) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
    }
}
