/*
 * Writes small zip files to a temporary folder and checks both channel readers. The v1 reader
 * returns the zip comment. The v2 reader finds a value by id in an APK signing block inserted just
 * before the central directory.
 */
package com.daltedex.smartdialer.o.g.channelcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChannelCodeReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds one entry. With a null comment none is set, so the end record is exactly its 22 fixed
     * bytes at the file's end.
     */
    private byte[] zip(String comment) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.putNextEntry(new ZipEntry("classes.dex"));
            zos.write(new byte[]{1, 2, 3});
            zos.closeEntry();
            if (comment != null) {
                zos.setComment(comment);
            }
        }
        return out.toByteArray();
    }

    private File write(byte[] bytes) throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(bytes);
        }
        return f;
    }

    @Test
    public void v1ChannelIsTheZipComment() throws Exception {
        assertEquals("gp_store", ChannelCodeReader.readChannelScheme(write(zip("gp_store"))));
        assertNull(ChannelCodeReader.readChannelScheme(write(zip(null))));
    }

    @Test
    public void v2ChannelIsReadFromTheSigningBlockById() throws Exception {
        byte[] plain = zip(null);
        ByteBuffer z = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN);
        // This offset is valid only because the zip has no comment; the central directory's offset
        // sits 16 bytes into the record.
        int eocd = plain.length - 22;
        int cdOffset = z.getInt(eocd + 16);
        byte[] value = "fb_ads".getBytes(StandardCharsets.UTF_8);
        int pairLen = 4 + value.length;
        // Counts the pair length field, the pair, the trailing size and the 16-byte magic, but not
        // the leading size. For the 6-byte value, pairLen is 10, blockSize 42 and the buffer 50
        // bytes.
        long blockSize = 8 + pairLen + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) (8 + blockSize)).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(blockSize).putLong(pairLen).putInt(-2012129793).put(value)
                .putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        apk.write(plain, 0, cdOffset);
        apk.write(block.array());
        apk.write(plain, cdOffset, plain.length - cdOffset);
        byte[] bytes = apk.toByteArray();
        // Moves the recorded central-directory offset past the inserted block, so a reader finds
        // the block just before the directory.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length - 22 + 16, cdOffset + block.capacity());

        File f = write(bytes);
        assertEquals("fb_ads", ChannelCodeReader.readChannelCodeV2(f));
        // An id that is not in the block gives null, and so does a zip with no block.
        assertNull(ApkSigningBlockReader.readString(f, 42));
        assertNull(ChannelCodeReader.readChannelCodeV2(write(plain)));
    }
}
