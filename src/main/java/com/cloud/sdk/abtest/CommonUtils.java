/*
 * Static helpers shared across the package: network and app-version lookups, an MD5 hex digest,
 * system property reads through the getprop shell command, and cleanup for cursors, database
 * transactions and processes that log failures instead of throwing. getBooleanProperty builds on
 * getSystemProperty, which relies on closeProcess to release the reader and child process on
 * success and failure alike. copyDebugDatabase acts only when ABTestClient.debugEnabled is set,
 * and unlike the other helpers it can throw.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class CommonUtils {

    /**
     * Returns the ConnectivityManager type constant of the active network, or -1 when there is no
     * manager or no active network.
     */
    static int getNetworkType(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            if (conMgr.getActiveNetworkInfo() != null) {
                return conMgr.getActiveNetworkInfo().getType();
            }
        }

        return -1;
    }

    /**
     * Returns 0 for a null context or an unknown package, otherwise the versionCode of the package
     * that owns the application context.
     */
    static int getVersionCode(Context ctx) {
        if (ctx == null) {
            return 0;
        }
        try {
            String pkgName = ctx.getApplicationContext().getPackageName();
            PackageManager pkgMgr = ctx.getPackageManager();
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(pkgName, 0);
            return pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    static String md5(String source) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            ABTestLog.printException(e);
        }
        // Without MD5 the result is the string's hashCode in hex, which is shorter and not a
        // digest.
        if (digest == null) {
            return Integer.toHexString(source.hashCode());
        }
        digest.update(source.getBytes());
        byte messageDigest[] = digest.digest();
        // Create Hex String
        StringBuffer hexString = new StringBuffer();
        // 字节数组转换为 十六进制 数
        for (byte m : messageDigest) {
            // Masking with 0xFF maps the signed byte to 0..255; values under 16 give one hex
            // digit, so a '0' is prepended and each byte yields two characters, e.g. byte 0x0A
            // gives "0a" and the whole result has 32 characters.
            String shaHex = Integer.toHexString(m & 0xFF);
            if (shaHex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(shaHex);
        }
        return hexString.toString();
    }

    static void closeCursor(Cursor cursor) {
        if (cursor == null) return;
        try {
            cursor.close();
        } catch (Exception e) {
            ABTestLog.printException(e);
        }
    }

    static String getSystemProperty(String propName) {
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop " + propName);
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            // Only the first line of getprop output is returned, or null if it printed nothing;
            // any exception leads to the empty string below.
            return reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeProcess(process, reader);
        }
        return "";
    }

    private static void closeProcess(Process process, BufferedReader reader) {
        try {
            if (reader != null) reader.close();
        } catch (Exception ignored) {
        }
        if (process == null) return;
        try {
            process.getOutputStream().close();
            process.getErrorStream().close();
        } catch (Exception ignored) {
        }
        process.destroy();
    }

    static void endTransaction(SQLiteDatabase db) {
        if (db == null) return;
        try {
            db.endTransaction();
        } catch (Exception e) {
            UsageReporter.recordSqliteException("endDBTransaction", e.getMessage());
            ABTestLog.printException(e);
        }
    }

    /**
     * 将创建的debug数据库拷贝到sdcard上，方便在调试时导出
     */
    public static void copyDebugDatabase(Context context, String dbName) {
        if (!ABTestClient.debugEnabled) return;

        try {
            final File sd = Environment.getExternalStorageDirectory();
            final File data = Environment.getDataDirectory();
            final String packageName = context.getApplicationInfo().packageName;

            if (sd.canWrite()) {
                // Source is the app's databases folder under the data directory; the copy goes to
                // the external storage root as debug_<dbName>, replacing an earlier copy.
                String currentDBPath = String.format("//data//%s//databases//%s", packageName, dbName);
                String backupDBPath = String.format("debug_%s", dbName);
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    static boolean getBooleanProperty(String timelyPoster) {
        String infoValue = CommonUtils.getSystemProperty(timelyPoster);
        // parseBoolean is true only for "true" in any letter case; null, the empty string from a
        // failed getprop, or any other text gives false.
        return Boolean.parseBoolean(infoValue);
    }
}
