package com.daltedex.smartdialer.utils.channelcodefast.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the channel that the v1 scheme writes into the APK's zip comment (end of central
 * directory record, signature 0x06054b50, comment length at offset 20).
 */
public class V1SchemeUtil {

    private static final int EOCD_SIG = 0x06054b50;
    private static final int EOCD_MIN = 22;

    /** The zip comment as UTF-8, or null when the archive has none. */
    public static String readChannel(File apk) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            long length = raf.length();
            if (length < EOCD_MIN) {
                throw new IOException("not a zip: " + apk);
            }
            long stop = Math.max(0, length - EOCD_MIN - 0xFFFF);
            for (long pos = length - EOCD_MIN; pos >= stop; pos--) {
                raf.seek(pos);
                if (Integer.reverseBytes(raf.readInt()) != EOCD_SIG) {
                    continue;
                }
                raf.seek(pos + 20);
                int commentLength = Short.reverseBytes(raf.readShort()) & 0xFFFF;
                if (pos + EOCD_MIN + commentLength != length) {
                    continue;
                }
                if (commentLength == 0) {
                    return null;
                }
                byte[] comment = new byte[commentLength];
                raf.readFully(comment);
                return new String(comment, StandardCharsets.UTF_8).trim();
            }
            throw new IOException("no end of central directory in " + apk);
        }
    }
}
