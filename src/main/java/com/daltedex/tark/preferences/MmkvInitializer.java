/*
 * Sets up the MMKV library once per process and routes its log output and events to Android Log
 * under the tag "MMKV". Later calls to initialize return at once. One handler object serves as
 * both the log redirector and the content-change listener, and it picks the recovery strategy for
 * corrupt files.
 */
package com.daltedex.tark.preferences;

import android.content.Context;
import android.util.Log;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVContentChangeNotification;
import com.tencent.mmkv.MMKVHandler;
import com.tencent.mmkv.MMKVLogLevel;
import com.tencent.mmkv.MMKVRecoverStrategic;

public class MmkvInitializer {
    /**
     * Flips to true before MMKV.initialize runs. If that call throws, later calls still skip
     * set-up.
     */
    private static boolean initialized = false;

    public static void initialize(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        MMKV.initialize(context);
        // Lowers MMKV's own log level. The handler registered below still receives whatever MMKV
        // passes on.
        MMKV.setLogLevel(MMKVLogLevel.LevelNone);
        MmkvLogHandler logHandler = new MmkvLogHandler();
        MMKV.registerHandler(logHandler);
        MMKV.registerContentChangeNotify(logHandler);
    }

    static class MmkvLogHandler implements MMKVHandler, MMKVContentChangeNotification {
        /**
         * Returning true makes MMKV deliver its log lines to mmkvLog instead of printing them
         * itself.
         */
        @Override public boolean wantLogRedirecting() {
            return true;
        }

        @Override public void mmkvLog(MMKVLogLevel level, String file, int line, String func, String message) {
            String log = "<" + file + ":" + line + "::" + func + "> " + message;
            switch (level) {
                case LevelDebug:
                    Log.d("MMKV", log);
                    break;
                case LevelWarning:
                    Log.w("MMKV", log);
                    break;
                case LevelError:
                    Log.e("MMKV", log);
                    break;
                case LevelNone:
                // LevelNone, LevelInfo and any unlisted level are all logged at info level.
                case LevelInfo:
                default:
                    Log.i("MMKV", log);
                    break;
            }
        }

        /**
         * Called when another process writes the same multi-process store. It is only logged here.
         */
        @Override public void onContentChangedByOuterProcess(String mmapID) {
            Log.i("MMKV", "other process has changed content of : " + mmapID);
        }

        /**
         * On a CRC mismatch, and on a bad file length below, MMKV is told to attempt recovery
         * rather than discard the data.
         */
        @Override public MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID) {
            return MMKVRecoverStrategic.OnErrorRecover;
        }

        @Override public MMKVRecoverStrategic onMMKVFileLengthError(String mmapID) {
            return MMKVRecoverStrategic.OnErrorRecover;
        }
    }
}
