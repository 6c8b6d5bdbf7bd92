/*
 * Issues identifiers: MD5-hashed page ids built from a salt and System.nanoTime(), and a global
 * event counter kept in PreferenceStore. Page ids are 32 lowercase hex digits unless hashing
 * fails.
 */
package com.valtarel.tracker.tracer.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class IdGenerator {

    public static String createPageId() {
        return createHashedId("PageName");
    }

    public static long nextGlobalEventId() {
        // The stored counter defaults to -1, so the first id issued is 0 and each call writes back
        // the value it returns.
        long eventId = PreferenceStore.getDefault().getLong("global_event_id", -1L) + 1L;
        PreferenceStore.getDefault().putLong("global_event_id", eventId, false);
        return eventId;
    }

    //生成MD5值
    private static String md5Hex(String src) {
        try {
            String reStr = null;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(src.getBytes());
            byte[] b = md5.digest();
            // Signum 1 keeps the number non-negative, so the hex string has no minus sign.
            BigInteger number = new BigInteger(1, b);
            reStr = number.toString(16);
            // BigInteger drops leading zeros, so they are prepended here; for example, a 31-digit
            // result gets one '0'.
            if (reStr.length() < 32) {
                StringBuilder sb = new StringBuilder(reStr);
                for (int i = 0; i < 32 - reStr.length(); i++) {
                    sb.insert(0, 0);
                }
                reStr = sb.toString();
            }
            return reStr;
        } catch (Exception e) {
            // If hashing fails, the raw "salt_time" string is returned instead of a hex id.
            return src;
        }
    }

    public static String createHashedId(String salt) {
        long time = System.nanoTime();
        return md5Hex(salt + "_" + time);
    }
}
