package com.daltedex.diagnose.upgrade;

/**
 * Result of an asynchronous diagnose step: the text read, or the failure with a note on where.
 */
interface DiagnoseCallback {
    void onResult(String result);

    void onError(Exception e, String additional);
}
