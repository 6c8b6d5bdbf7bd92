/*
 * UI-thread step of the emulator check: passes the originating task's activity and callback, plus
 * the detection map from the result, to showEmulatorWarning.
 */
package com.daltedex.smartdialer.utils;

import androidx.core.util.Pair;

import java.util.Map;

class ShowWarningTask implements Runnable {
    final EmulatorCheckTask task;
    final Pair result;

    ShowWarningTask(EmulatorCheckTask task, Pair<Boolean, Map<String, String>> result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        EmulatorDetector.showEmulatorWarning(task.activity, task.callback, (Map<String, String>) result.second);
    }
}
