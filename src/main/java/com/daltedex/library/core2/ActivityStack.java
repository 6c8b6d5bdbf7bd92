/*
 * Keeps one process-wide list of activities in push order, so callers can find, count and finish
 * them by exact class. The newest activity is last, so lookups that want the most recent match
 * scan from the end. A second stack holds class-name tags, and removing or finishing an activity
 * also drops the tag equal to its canonical class name. getInstance builds the single instance on
 * its first call, and activities enter only through push.
 */
package com.daltedex.library.core2;

import android.app.Activity;
import android.text.TextUtils;

import java.util.Stack;

/**
 * 使用Activity栈管理Activity
 */
public class ActivityStack {

    private static ActivityStack instance;

    /**
     * Activity栈
     */
    private Stack<Activity> activityStack;

    /**
     * Activity类名tag栈
     */
    private Stack<String> tagStack;

    private ActivityStack() {
        if (activityStack == null) {
            activityStack = new Stack<>();
        }

        if (tagStack == null) {
            tagStack = new Stack<>();
        }
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * Appends to the top; the same activity can be pushed twice, and each copy is then counted and
     * found separately.
     */
    public void push(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 查找指定类的Activity
     */
    public Activity findActivity(Class UI) {
        if (UI != null && activityStack != null) {
            Activity activity;
            // Scans from the top, so the most recently pushed instance wins; matching uses exact
            // class equality, so a subclass of UI never matches.
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                activity = activityStack.get(i);
                if (activity != null && activity.getClass().equals(UI)) {
                    return activity;
                }
            }
        }

        return null;
    }

    /**
     * 统计某种activity数量
     */
    public int countActivities(Class<?> UI) {
        int result = 0;
        for (Activity activity : activityStack) {
            // A null UI never equals a class, so it counts zero.
            if (activity.getClass().equals(UI)) {
                result++;
            }
        }
        return result;
    }

    public void removeTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        // Stack.remove(Object) drops only the first equal tag string.
        tagStack.remove(tag);
    }

    /**
     * 获取当前Activity
     */
    public Activity getTopActivity() {
        Activity activity = null;
        if (null != activityStack && !activityStack.empty()) {
            activity = activityStack.lastElement();
        }
        return activity;
    }

    public void removeActivity(Activity activity) {
        if (activityStack == null) {
            return;
        }

        if (activity != null) {
            // Only the first matching entry is removed, so an activity pushed twice leaves one
            // copy behind.
            activityStack.remove(activity);
            removeTag(activity.getClass().getCanonicalName());
        }
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Activity activity) {
        // On an empty stack nothing happens, not even finish; on a non-empty stack finish is
        // called even when the activity was never pushed.
        if (activity != null && null != activityStack && !activityStack.empty()) {
            activityStack.remove(activity);
            removeTag(activity.getClass().getCanonicalName());
            activity.finish();
        }
    }

    /**
     * 两类Activity总数超过numToSave时，结束栈中最底部的那一个
     */
    public void finishExcessActivities(int numToSave, Class<?> normalClass, Class<?> familyClass) {
        if (normalClass == null && familyClass == null) {
            return;
        }

        if (activityStack == null || activityStack.size() == 0) {
            return;
        }

        int count = 0;
        int index = -1;
        // Walking top to bottom leaves index at the lowest, oldest match. Example: stack [A, N, F,
        // N] with numToSave 2 gives matches at 3, 2 and 1, so count is 3 and index is 1.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            if ((normalClass != null && activityStack.get(i).getClass().equals(normalClass))
                    || (familyClass != null && activityStack.get(i).getClass().equals(familyClass))) {
                count++;
                index = i;
            }
        }

        // Only one activity, the oldest match, is finished per call, even when count exceeds
        // numToSave by more than one.
        if (count > numToSave) {
            finishActivity(activityStack.get(index));
        }
    }

    /**
     * 检查是否存在指定activity
     */
    public boolean hasActivity(Class<?> UI) {
        if (UI == null || null == activityStack) {
            return false;
        }

        for (Activity activity : activityStack) {
            if (activity.getClass().equals(UI)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 关闭所有activity
     */
    public void finishAll() {
        if (activityStack == null) {
            return;
        }

        int size = activityStack.size();

        // Finishes from bottom to top, skipping null entries, and then clears both stacks whether
        // or not every entry was finished.
        for (int i = 0; i < size; i++) {
            if (null != activityStack.get(i)) {
                activityStack.get(i).finish();
            }
        }

        activityStack.clear();
        tagStack.clear();
    }

    /**
     * 结束所有activity，仅保留指定的activity
     */
    public void finishAllExcept(Class<?> UI) {
        // With a null UI the method returns without finishing anything.
        if (activityStack == null || UI == null) {
            return;
        }

        Activity activity;
        // Going from the top down means each removal by finishActivity shifts only entries already
        // visited, so no entry is skipped; every instance of UI is kept, however many there are.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            activity = activityStack.get(i);
            if (activity != null && !activity.getClass().equals(UI)) {
                finishActivity(activity);
            }
        }
    }

}
