/*
 * Reads the network stream in 512 KiB chunks and hands each one to ImageDataBufferProcessor.
 * Whether the read ends normally or with an error, it closes the stream and calls finish().
 */
package app.image.task;

import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public class NetDataReadTask implements Runnable {

    public final InputStream readStream;
    public final ImageDataBufferProcessor dataProcessor;

    public NetDataReadTask(InputStream readStream, ImageDataBufferProcessor dataProcessor) {
        this.readStream = readStream;
        this.dataProcessor = dataProcessor;
    }

    @Override
    public void run() {
        try {
            byte[] out = new byte[524288];
            int len;
            //不论数据是否读完或异常都关闭stream
            while ((len = readStream.read(out, 0, 524288)) != -1) {
                // The same buffer is reused for every read, and it is passed with the count of
                // valid bytes from this read.
                dataProcessor.offerData(len, out);
            }
        } catch (Exception e) {
            Logger.error("ImageDataGetTask", "[error]readNetData error:" + e);
            e.printStackTrace();
        } finally {
            try {
                try {
                    readStream.close();
                } finally {
                    // Runs even if close throws, so the processor is always told that no more data
                    // will come.
                    dataProcessor.finish();
                }
            } catch (IOException e) {
                Logger.error("ImageDataGetTask", "[error]readNetData readStream close or safeClose error:" + e);
                e.printStackTrace();
            }
        }
    }
}
