/*
 * Persists the app and js versions as one "app_js" line in a file named DIAG_VERSION under the
 * host's log directory. Both operations run only when the host's process name is "main";
 * otherwise, or when init has not created the executor, they report an IllegalStateException
 * through the callback's onError. File I/O runs on the shared single-thread executor, so results
 * from it arrive on that worker thread, while early exits and the missing-file case call back on
 * the caller's thread.
 */
package com.daltedex.diagnose.upgrade;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;

class VersionFileStore {

    private static void closeQuietly(@Nullable Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // A failed close is reported with the closeable's class name as the additional text.
            DiagnoseReporter.reportException(e, String.valueOf(closeable.getClass().getCanonicalName()));
        }
    }

    static void writeVersion(String app, String js) {
        // Example: app "2" and js "5" store "2_5"; an underscore inside app would shift the split
        // made when the value is read back.
        final String content = app + "_" + js;
        final String fileName = "DIAG_VERSION";
        // Write results are ignored; only errors, through the inherited onError, are reported.
        final DiagnoseCallback callback = new BaseDiagnoseCallback() {
            @Override
            public void onResult(String result) {

            }
        };
        if (!isMainProcess()) {
            callback.onError(new IllegalStateException("Not main process"), DiagnoseReporter.host.getProcessName());
            return;
        }
        ExecutorService executor = DiagnoseReporter.executor;
        if (executor == null) {
            callback.onError(new IllegalStateException("No thread"), fileName);
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String absolutePath = String.format("%s%s%s", DiagnoseReporter.host.getLogDirectory(),
                        File.separator, fileName);
                DiagnoseLog.log("Diagnose", "absolutePath: " + absolutePath);
                BufferedWriter bw = null;
                File file = new File(absolutePath);
                try {
                    if (file.exists() || file.createNewFile()) {
                        // FileOutputStream without append truncates, so the file holds only the
                        // latest version.
                        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(absolutePath));
                        bw = new BufferedWriter(writer);
                        bw.write(content);
                        DiagnoseLog.log("Diagnose", "onPut: " + content);
                    }
                } catch (IOException e) {
                    callback.onError(e, fileName);
                } finally {
                    // Closing the BufferedWriter flushes it; without this close the buffered
                    // content might never reach the file.
                    closeQuietly(bw);
                }
            }
        });
    }

    static void readVersion(@NonNull final DiagnoseCallback callback) {
        if (!isMainProcess()) {
            callback.onError(new IllegalStateException("Not main process"), DiagnoseReporter.host.getProcessName());
            return;
        }
        final String fileName = "DIAG_VERSION";
        String absolutePath = String.format("%s%s%s", DiagnoseReporter.host.getLogDirectory(),
                File.separator, fileName);
        DiagnoseLog.log("Diagnose", "absolutePath: " + absolutePath);
        final File file = new File(absolutePath);
        // A missing file reads as "0_0", delivered at once on the calling thread.
        if (!file.exists()) {
            callback.onResult("0_0");
            return;
        }
        // These checks come before the executor check, so a missing file gives "0_0" even when no
        // executor exists.
        if (!file.isFile()) {
            callback.onError(new FileNotFoundException("Is Directory"), fileName);
            return;
        }
        DiagnoseLog.log("Diagnose", "fileLength: " + file.length());
        ExecutorService executor = DiagnoseReporter.executor;
        if (executor == null) {
            callback.onError(new IllegalStateException("No thread"), fileName);
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                FileReader fileReader = null;
                BufferedReader bufferedReader = null;
                try {
                    fileReader = new FileReader(file);
                    bufferedReader = new BufferedReader(fileReader);
                    // Only the first line is read; an empty file also reads as "0_0".
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        line = "0_0";
                    }
                    callback.onResult(line);
                } catch (IOException e) {
                    callback.onError(e, fileName);
                } finally {
                    closeQuietly(bufferedReader);
                    closeQuietly(fileReader);
                }
            }
        });
    }

    private static boolean isMainProcess() {
        // Exact, case-sensitive match on "main"; a null process name counts as not main.
        return "main".equals(DiagnoseReporter.host.getProcessName());
    }
}
