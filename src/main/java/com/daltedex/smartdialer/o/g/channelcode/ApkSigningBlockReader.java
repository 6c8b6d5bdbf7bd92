/*
 * Finds one value by ID in the APK Signing Block without unpacking the archive.
 * centralDirectoryOffset scans backwards for the zip end record and takes the central directory's
 * offset from it. readString then checks the 24-byte block footer just before that offset and
 * walks the ID-value pairs. Every read goes through read, which seeks and wraps the bytes
 * little-endian as the format requires. A malformed size, a missing footer or an IOException all
 * give null rather than an exception.
 */
package com.daltedex.smartdialer.o.g.channelcode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads one ID-value pair from the APK Signing Block (v2 scheme), which sits right before the
 * zip central directory and ends with the magic "APK Sig Block 42".
 */
public class ApkSigningBlockReader {

    private static final long MAGIC_LO = 0x20676953204b5041L;
    private static final long MAGIC_HI = 0x3234206b636f6c42L;

    /** The value stored under id as UTF-8, or null when the APK has no block or no such id. */
    public static String readString(File apk, int id) {
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            long cdOffset = centralDirectoryOffset(raf);
            // Fewer than 32 bytes before the directory cannot hold a block: 8 leading size bytes
            // plus the 24-byte footer.
            if (cdOffset < 32) {
                return null;
            }
            ByteBuffer footer = read(raf, cdOffset - 24, 24);
            long blockSize = footer.getLong();
            if (footer.getLong() != MAGIC_LO || footer.getLong() != MAGIC_HI) {
                return null;
            }
            // The size field does not count its own leading 8 bytes; e.g. a directory at 1000 with
            // a size of 100 puts the block start at 892.
            long start = cdOffset - blockSize - 8;
            if (blockSize < 24 || start < 0 || blockSize > Integer.MAX_VALUE) {
                return null;
            }
            // Pairs lie between the leading size field and the footer, hence start + 8 and
            // blockSize - 24 bytes.
            ByteBuffer pairs = read(raf, start + 8, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                long len = pairs.getLong();
                // Each pair begins with an 8-byte length covering its 4-byte ID and its value; a
                // length that runs past the buffer stops the search.
                if (len < 4 || len > pairs.remaining()) {
                    return null;
                }
                int pairId = pairs.getInt();
                int valueLength = (int) (len - 4);
                if (pairId == id) {
                    byte[] value = new byte[valueLength];
                    pairs.get(value);
                    return new String(value, StandardCharsets.UTF_8);
                }
                pairs.position(pairs.position() + valueLength);
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    private static long centralDirectoryOffset(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        long stop = Math.max(0, length - 22 - 0xFFFF);
        // The end record is 22 bytes and may be followed by a comment of up to 0xFFFF bytes, so
        // only that tail of the file is scanned.
        for (long pos = length - 22; pos >= stop; pos--) {
            ByteBuffer eocd = read(raf, pos, 22);
            // A signature match counts only when its comment length ends exactly at the file end,
            // which skips signature bytes that lie inside a comment.
            if (eocd.getInt(0) == 0x06054b50 && pos + 22 + (eocd.getShort(20) & 0xFFFF) == length) {
                return eocd.getInt(16) & 0xFFFFFFFFL;
            }
        }
        return -1;
    }

    private static ByteBuffer read(RandomAccessFile raf, long pos, int size) throws IOException {
        byte[] bytes = new byte[size];
        raf.seek(pos);
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
