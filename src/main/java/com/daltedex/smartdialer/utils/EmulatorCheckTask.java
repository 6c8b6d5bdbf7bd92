/*
 * Background step of the emulator check: runs detection with the application context and, only on
 * a positive result, posts a ShowWarningTask to the UI thread, which reads this task's activity
 * and callback fields.
 */
package com.daltedex.smartdialer.utils;

import android.app.Activity;

import androidx.core.util.Pair;

import com.daltedex.dialer.base.baseutil.thread.UiThreadExecutor;
import com.daltedex.smartdialer.NovelApplication;

import java.util.Map;

class EmulatorCheckTask implements Runnable {
    final Activity activity;
    final EmulatorDetector.EmulatorCallback callback;

    EmulatorCheckTask(Activity a, EmulatorDetector.EmulatorCallback ec) {
        activity = a;
        callback = ec;
    }

    @Override
    public void run() {
        Pair<Boolean, Map<String, String>> result = EmulatorDetector.checkEmulator(NovelApplication.getAppContext());
        if (!result.first) {
            return;
        }

        UiThreadExecutor.runOnUiThread(new ShowWarningTask(this, result));
    }
}
