/*
 * Producer side: reads the input stream in 512 KiB chunks and hands each one to the processor's
 * offerData until the stream ends, then closes the stream and calls finish.
 */
package app.image.task;

import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public class DataGetTask implements Runnable {
    public final InputStream in;
    public final DataBufferProcessor processor;

    public DataGetTask(InputStream inputStream, DataBufferProcessor processor) {
        in = inputStream;
        this.processor = processor;
    }

    @Override
    public void run() {
        try {

            int bufferSize = 512 * 1024;
            // Reused for every read; offerData copies the chunk into the shared buffer before it
            // returns, so the next read may overwrite it.
            byte[] tmpBuffer = new byte[bufferSize];
            int len;
            while ((len = in.read(tmpBuffer, 0, tmpBuffer.length)) != -1) {
                processor.offerData(len, tmpBuffer);
            }
        } catch (Exception e) {
            // Also catches the IllegalStateException that offerData throws once the writer has
            // ended.
            Logger.error("DataGetTask", "[error]readNetData error:" + e);
            e.printStackTrace();
        } finally {
            try {
                try {
                    in.close();
                } finally {
                    // The nested finally runs finish even if close throws, so the writer is never
                    // left waiting for more data.
                    processor.finish();
                }
            } catch (IOException e) {
                Logger.error("DataGetTask", "[error]readNetData readStream close or safeClose error:" + e);
                e.printStackTrace();
            }
        }
    }
}
