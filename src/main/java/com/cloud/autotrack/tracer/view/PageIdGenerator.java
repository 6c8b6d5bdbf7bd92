/*
 * Produces page ids by joining a salt with System.nanoTime() and hashing the result with MD5,
 * giving a 32-digit lowercase hex string. Two calls with the same salt differ only through the
 * nano time.
 */
package com.cloud.autotrack.tracer.view;

import java.math.BigInteger;
import java.security.MessageDigest;

public class PageIdGenerator {

    public static String createPageId() {
        return createHashedId("PageName");
    }

    //生成MD5值
    private static String md5Hex(String src) {
        try {
            String reStr = null;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(src.getBytes());
            byte[] b = md5.digest();
            // Signum 1 makes the digest a non-negative number, so toString(16) never yields a
            // minus sign. Leading zero bytes disappear from the number, which is why the result is
            // padded below.
            BigInteger number = new BigInteger(1, b);
            reStr = number.toString(16);
            if (reStr.length() < 32) {
                StringBuilder sb = new StringBuilder(reStr);
                // The bound is computed from the unpadded reStr, so exactly the missing count of
                // zeros is prepended; for example, a 30-digit result gets two.
                for (int i = 0; i < 32 - reStr.length(); i++) {
                    sb.insert(0, 0);
                }
                reStr = sb.toString();
            }
            return reStr;
        } catch (Exception e) {
            // If hashing fails, the unhashed input is returned, such as "PageName_12345", so the
            // id is then not 32 hex digits.
            return src;
        }
    }

    public static String createHashedId(String salt) {
        long time = System.nanoTime();
        return md5Hex(salt + "_" + time);
    }
}
