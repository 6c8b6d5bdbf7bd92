/*
 * Decrypts a stream chunk by chunk and writes the plain bytes to an output stream, which serve
 * uses as the writing end of the pipe it returns to the player. It pulls chunks from the shared
 * ImageDataBufferProcessor until pollData returns an empty array, then flushes, closes the stream
 * and destroys the processor.
 */
package app.image.task;

import app.util.CryptoUtils;
import app.util.Logger;

import java.io.IOException;
import java.io.OutputStream;

public class DecryptWriteTask implements Runnable {

    public final byte[] key;
    public final int contentLength;
    public final OutputStream outputStream;
    public byte[] iv;
    public final long startTime;
    public final ImageDataBufferProcessor dataProcessor;

    public DecryptWriteTask(ImageDataBufferProcessor imageDataBufferProcessor, long startTime, byte[] iv, byte[] key, int contentLength, OutputStream outputStream) {
        this.key = key;
        this.contentLength = contentLength;
        this.outputStream = outputStream;
        this.iv = iv;
        this.startTime = startTime;
        this.dataProcessor = imageDataBufferProcessor;
    }

    /**
     * Chunks shorter than 16 bytes decrypt to an empty array and leave iv unchanged. For longer
     * chunks, the last 16 bytes of this ciphertext become the IV for the next chunk, so
     * consecutive chunks decrypt as one continuous chain.
     */
    public final byte[] decrypt(byte[] data) {
        byte[] decryptBytes = new byte[0];
        if (data.length >= 16) {
            decryptBytes = CryptoUtils.aesDecrypt(data, key, iv);
            iv = new byte[16];
            //更新iv
            System.arraycopy(data, data.length - 16, iv, 0, 16);
        }
        return decryptBytes;
    }


    @Override
    public void run() {
        try {
            byte[] data;
            // An empty array from pollData ends the loop; an exception also ends it, and the
            // cleanup below still runs.
            while ((data = dataProcessor.pollData()).length > 0) {
                data = decrypt(data);
                outputStream.write(data, 0, data.length);
                outputStream.flush();
                Logger.debug("ImageDataOutputTask", "[dataProcessor] pollData size" + data.length);
            }
        } catch (Exception e) {
            Logger.error("ImageDataOutputTask", "[error]Decrypt or write back data error:" + e);
            e.printStackTrace();
        } finally {
            try {
                long endTime = System.currentTimeMillis();
                Logger.error("ImageDataOutputTask", "adapter time count,handle interceptImage done,cost time:" + (endTime - startTime) + ",contentLength:" + contentLength);
                // The nested finally blocks make close and destroy run even if flush or close
                // throws; only an IOException is caught and logged.
                try {
                    outputStream.flush();
                } finally {
                    try {
                        outputStream.close();
                    } finally {
                        dataProcessor.destroy();
                    }
                }
            } catch (IOException e) {
                Logger.error("ImageDataOutputTask", "[error]pipe outputStream close or destroy error:" + e);
                e.printStackTrace();
            }
        }
    }
}
