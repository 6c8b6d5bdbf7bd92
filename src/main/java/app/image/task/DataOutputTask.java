/*
 * Consumer side: loops on pollData, writing and flushing each chunk to the output stream until an
 * empty array marks the end. It then logs the time elapsed since startTime, flushes, closes the
 * output and destroys the processor.
 */
package app.image.task;

import app.util.Logger;

import java.io.IOException;
import java.io.OutputStream;

public class DataOutputTask implements Runnable {
    public final int contentLength;
    public final OutputStream output;
    public final long startTime;
    public final DataBufferProcessor processor;

    public DataOutputTask(DataBufferProcessor processor,
                          long startTime, byte[] decryptKey, byte[] decryptIv,
                          int contentLength, OutputStream output) {
        this.contentLength = contentLength;
        this.output = output;
        this.startTime = startTime;
        this.processor = processor;
    }

    @Override
    public void run() {
        byte[] localBytes;
        try {
            while (true) {
                // Blocks inside pollData until data arrives or input finishes; only the empty
                // array leaves the loop, and every non-empty chunk is a multiple of 16 bytes.
                localBytes = processor.pollData();
                if (localBytes.length > 0) {

                    output.write(localBytes, 0, localBytes.length);
                    // Flushing each chunk passes it on at once instead of leaving it held in the
                    // stream.
                    output.flush();
                    Logger.debug("DataOutputTask", "[dataProcessor] pollData size" + localBytes.length);

                } else {
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error("DataOutputTask", "[error]Decrypt or write back data error:" + e);
            e.printStackTrace();
        } finally {
            try {
                Logger.error("DataOutputTask", "adapter time count," +
                        "handle interceptTs done,cost time:" +
                        (System.currentTimeMillis() - startTime) +
                        ",contentLength:" + contentLength);
                try {
                    output.flush();
                } finally {
                    try {
                        output.close();
                    } finally {
                        // The nested finally blocks make destroy run even if flush or close
                        // throws, which releases a reader blocked in offerData.
                        processor.destroy();
                    }
                }
            } catch (IOException e) {
                Logger.error("DataOutputTask",  "[error]pipe outputStream close or destroy error:" + e);
                e.printStackTrace();
            }
        }
    }
}
