/*
 * Decides whether the app as a whole is in the foreground and drives per-activity UI from the
 * activity lifecycle callbacks. Each pause marks the activity flag false and, if the app counts as
 * foreground, schedules a check one second later. A resume inside that second cancels the check
 * and sets the flag true again, so moving between activities is not treated as leaving the app.
 * Both flags live in PrefEssentialUtil keys and are written on the BackgroundExecutor IO thread.
 * Entering the foreground stamps a start time, and entering the background reports how many
 * seconds have passed since then.
 */
package com.daltedex.smartdialer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.ProxyBillingActivity;
import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor;
import com.daltedex.dialer.base.pref.PrefEssentialUtil;
import com.daltedex.library.analytics.EventReporter;
import com.daltedex.literature.officialpush.local.LocalPushDispatcher;
import com.daltedex.literature.startup.TPDStartupActivity;
import com.daltedex.literaturemodule.audio.AudioActivity;
import com.daltedex.literaturemodule.audio.AudioFloatManager;
import com.daltedex.literaturemodule.audio.AudioManager;
import com.daltedex.literaturemodule.book.detail.BookDetailActivity;
import com.daltedex.literaturemodule.book.read.readerpage.ReaderActivity;
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager;
import com.daltedex.literaturemodule.shorts.ShortsActivity;
import com.daltedex.literaturemodule.track.PageTracker;
import com.daltedex.literaturemodule.user.account.LoginActivity;
import com.daltedex.literaturemodule.user.account.LoginGuideActivity;
import com.daltedex.literaturemodule.user.account.LoginSubsGuideActivity;
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate;
import com.daltedex.smartdialer.home.HomeActivity;
import com.daltedex.smartdialer.process.ProcessState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Goes up in onActivityStarted and down in onActivityStopped, so zero means no activity is
     * visible.
     */
    private int startedActivityCount = 0;

    /**
     * Kept as one instance so the task scheduled under the tag "check_app_status" is the same one
     * onActivityResumed cancels by that tag.
     */
    private final Runnable checkAppStatusTask = new CheckAppStatusTask();

    /**
     * 延迟检查：若此时没有Activity在前台，则认为应用进入后台
     */
    private class CheckAppStatusTask implements Runnable {
        @Override
        public void run() {
            // Reads the persisted flag, so a resume that ran during the delay and wrote true
            // suppresses the background transition.
            if (!isActivityForeground()) {
                onEnterBackground();
            }
        }
    }

    /**
     * Compared against activity.getClass().getCanonicalName() in onActivityResumed and
     * onActivityStopped; listed screens never show or hide the audio float window.
     */
    private final List<String> audioFloatIgnoredActivities = Arrays.asList(
            ProxyBillingActivity.class.getCanonicalName(),
            LoginActivity.class.getCanonicalName(),
            LoginGuideActivity.class.getCanonicalName(),
            LoginSubsGuideActivity.class.getCanonicalName(),
            AudioActivity.class.getCanonicalName(),
            ShortsActivity.class.getCanonicalName(),
            TPDStartupActivity.class.getCanonicalName());

    /**
     * Same exclusions as the audio list except AudioActivity and ShortsActivity, so those two
     * screens still get the virtual serial handling.
     */
    private final List<String> virtualSerialIgnoredActivities = Arrays.asList(
            ProxyBillingActivity.class.getCanonicalName(),
            LoginActivity.class.getCanonicalName(),
            LoginGuideActivity.class.getCanonicalName(),
            LoginSubsGuideActivity.class.getCanonicalName(),
            TPDStartupActivity.class.getCanonicalName());

    /**
     * Only the startup screen skips the pending reading reward.
     */
    private final List<String> readingBountyIgnoredActivities = Arrays.asList(
            TPDStartupActivity.class.getCanonicalName());

    /**
     * 检测当前Activity是否是前台
     */
    private boolean isActivityForeground() {
        // Returns false until a pause or resume has written the key.
        return PrefEssentialUtil.getKeyBoolean("activity_status", false);
    }

    /**
     * 检测当前App是否是在前台
     */
    private boolean isAppForeground() {
        return PrefEssentialUtil.getKeyBoolean("app_status", false);
    }

    /**
     * 应用进入后台时执行
     */
    private void onEnterBackground() {
        setAppStatus(false);

        long timestamp = PrefEssentialUtil.getKeyLong("app_enter_foreground_timestamp", 0L);
        if (timestamp > 0) {
            // Integer division truncates, e.g. a stamp of 1,000,000 ms and a current time of
            // 1,125,500 ms give 125 seconds.
            long second = (System.currentTimeMillis() - timestamp) / 1000L;
            // Cleared so the next onEnterForeground stamps a fresh start; with no stamp (0)
            // nothing is reported.
            PrefEssentialUtil.setKey("app_enter_foreground_timestamp", 0L);
            Map<String, Object> map = new HashMap<>();
            map.put("second", second);
            EventReporter.INSTANCE.reportPath("app_keep_forground_active", map);
        }
        // Flushes on every background transition, whether or not a duration was reported.
        EventReporter.INSTANCE.flush();
        // 进入后台发推送
        LocalPushDispatcher.INSTANCE.recordScreenEvent(NovelApplication.appContext, "home_app");

        PageTracker.INSTANCE.checkTrackCache();
        AudioManager.INSTANCE.setPausedByUser(false);
    }

    /**
     * 应用进入前台时执行
     */
    private void onEnterForeground() {

        setAppStatus(true);
        long timestamp = PrefEssentialUtil.getKeyLong("app_enter_foreground_timestamp", 0L);
        // Stamps only when no earlier stamp is pending, so an unreported session keeps its first
        // start time.
        if (timestamp <= 0) {
            // 记录进入前台的时间
            PrefEssentialUtil.setKey("app_enter_foreground_timestamp", System.currentTimeMillis());
        }
        AudioManager.INSTANCE.setPausedByUser(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Runs on every pause, not only when the app leaves, mirroring Adjust.onResume in
        // onActivityResumed.
        Adjust.onPause();
        VirtualSerialManager.INSTANCE.cancelSpeedTimer();
        // Pref writes and scheduling run on the IO thread, not the main thread.
        BackgroundExecutor.execute(() -> {
            setActivityStatus(false);
            // If the app is already marked background there is nothing to detect, so no check is
            // scheduled.
            if (!isAppForeground()) {
                return;
            }
            // The 1000 ms delay is the window in which another activity's resume counts as staying
            // in the app.
            BackgroundExecutor.executeDelayed(checkAppStatusTask, "check_app_status", 1000L, NovelApplication.tag, BackgroundExecutor.ThreadType.IO);
        }, null, NovelApplication.tag, BackgroundExecutor.ThreadType.IO);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Adjust.onResume();
        PrefEssentialUtil.setKey("", activity.getClass().getName());
        // Cancelled on the calling thread before the IO task is posted, so a check pending from
        // the previous pause is dropped.
        BackgroundExecutor.cancel("check_app_status", false);
        BackgroundExecutor.execute(() -> {
            setActivityStatus(true);
            // Only the first resume after a background transition runs onEnterForeground; later
            // resumes just refresh the activity flag.
            if (isAppForeground()) {
                return;
            }
            onEnterForeground();
        }, null, NovelApplication.tag, BackgroundExecutor.ThreadType.IO);
        // Can be null, for example for anonymous classes, in which case the audio float, virtual
        // serial enter and reward steps below are skipped.
        String clsName = activity.getClass().getCanonicalName();
        if (clsName != null && !audioFloatIgnoredActivities.contains(clsName)) {
            String pageSign;
            // Maps the screen to a tag for the float window: ReaderActivity gives "read", and any
            // other non-excluded activity not matched here gives "other".
            if (clsName.equals(ReaderActivity.class.getCanonicalName())) {
                pageSign = "read";
            } else if (clsName.equals(BookDetailActivity.class.getCanonicalName())) {
                pageSign = "detail";
            } else if (clsName.equals(HomeActivity.class.getCanonicalName())) {
                pageSign = "home";
            } else {
                pageSign = "other";
            }
            AudioFloatManager.INSTANCE.show(activity, pageSign);
        }
        if (clsName != null && !virtualSerialIgnoredActivities.contains(clsName)) {
            VirtualSerialManager.INSTANCE.onActivityEnter(activity);
        }
        // Started on every resume regardless of the exclusion list, pairing with the cancel in
        // onActivityPaused.
        VirtualSerialManager.INSTANCE.startSpeedTimer();

        if (clsName != null && !readingBountyIgnoredActivities.contains(clsName)) {
            // showPendingReward needs a FragmentActivity, so a plain Activity gets no reward
            // dialog.
            if (activity instanceof FragmentActivity) {
                ReadingBountyDelegate.INSTANCE.showPendingReward((FragmentActivity) activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        ProcessState.getInstance().onStateChanged(false);
        VirtualSerialManager.INSTANCE.showRemindDialog(activity);
        VirtualSerialManager.INSTANCE.endSpeedUpOnActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        // E.g. going from A to B: B starts (count 2), then A stops (count 1) and onRelease runs;
        // only the last stop reaches 0.
        if (startedActivityCount == 0) {
            ProcessState.getInstance().onStateChanged(true);
        } else {
            ProcessState.getInstance().onRelease();
        }
        // No null check here; a null canonical name is not in the list, so hide still runs.
        if (!audioFloatIgnoredActivities.contains(activity.getClass().getCanonicalName())) {
            AudioFloatManager.INSTANCE.hide(activity);
        }
        if (!virtualSerialIgnoredActivities.contains(activity.getClass().getCanonicalName())) {
            VirtualSerialManager.INSTANCE.removeFloatView(activity);
        }
    }

    private void setActivityStatus(boolean status) {
        PrefEssentialUtil.setKey("activity_status", status);
    }

    private void setAppStatus(boolean status) {
        // Writes only when the value changes.
        if (isAppForeground() != status) {
            PrefEssentialUtil.setKey("app_status", status);
        }
    }
}
