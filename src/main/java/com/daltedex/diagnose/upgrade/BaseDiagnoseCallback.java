/*
 * Gives diagnose callbacks a shared onError that logs the failure and passes it to
 * DiagnoseReporter.reportException, posting it to the main looper when called from another thread
 * and a main handler exists.
 */
package com.daltedex.diagnose.upgrade;

import android.os.Handler;
import android.os.Looper;

abstract class BaseDiagnoseCallback implements DiagnoseCallback {

    @Override
    public void onError(Exception e, final String additional) {
        final Handler handler = DiagnoseReporter.mainHandler;
        DiagnoseLog.log("Diagnose", "onError: " + additional + "_" +  e.toString());
        // Before init the handler is null, so an error raised off the main thread is reported on
        // that thread.
        if (Looper.myLooper() != Looper.getMainLooper() && handler != null) {
            final Exception exception = e;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DiagnoseReporter.reportException(exception, additional);
                }
            });
        } else {
            DiagnoseReporter.reportException(e, additional);
        }
    }
}
