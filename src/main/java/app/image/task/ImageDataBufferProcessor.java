/*
 * Moves bytes from a reader to a writer through a 5 MiB buffer, holding a DecryptWriteTask and a
 * NetDataReadTask built in the constructor. offerData appends a chunk, waiting while it would not
 * fit. pollData waits for at least 16 bytes and removes the largest multiple of 16. finish ends
 * the stream and wakes all waiters, and destroy shuts the executor down and then calls finish.
 * Every change to bufferedSize, buffer or finished in this class happens while lock is held.
 */
package app.image.task;

import android.net.TrafficStats;

import app.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//单个请求（url）的数据处理单元，有一个读入流，一个输出流
public class ImageDataBufferProcessor {
    public final ExecutorService executor = Executors.newFixedThreadPool(2);

    public final Lock lock = new ReentrantLock();

    /**
     * Shared by both sides: the producer waits here for room and the consumer for data, so each
     * change uses signalAll.
     */
    public final Condition bufferChanged = lock.newCondition();

    /**
     * When set, the consumer stops once fewer than 16 bytes remain and the producer throws instead
     * of waiting for space.
     */
    public boolean finished = false;
    public final DecryptWriteTask outputTask;
    public final NetDataReadTask inputTask;

    public final long startRxBytes;

    public ImageDataBufferProcessor(long startTime, byte[] decryptKey, byte[] decryptIv,
                                    int contentLength, InputStream readStream, OutputStream outputStream) {
        outputTask = new DecryptWriteTask(this, startTime, decryptKey, decryptIv,
                contentLength, outputStream);
        inputTask = new NetDataReadTask(readStream, this);
        buffer = ByteBuffer.allocate(5 * 1024 * 1024);
        startRxBytes = TrafficStats.getTotalRxBytes();
        // Starting point of the interval reportSpeed divides by; it is not reassigned in this
        // class.
        lastSpeedTime = System.currentTimeMillis();
    }

    public void destroy() {
        Logger.debug("ImageDataBufferProcessor", "decryptBuffer destroy");
        executor.shutdown();
        // The writer calls this when it ends, so a reader still offering data stops instead of
        // waiting for room that no one frees.
        finish();
    }

    //将数据写入内部buffer，缓存满时等待
    public void offerData(int readCount, byte[] bytes) {
        lock.lock();
        try {
            // The check uses >=, so the held count always stays below 5,242,880. Example: with
            // 5,000,000 bytes held, a 300,000-byte chunk waits.
            while (bufferedSize + readCount >= 5 * 1024 * 1024) {
                if (finished) {
                    throw new IllegalStateException("output task has ended");
                }
                // Signals before awaiting so a consumer asleep on the same condition wakes up and
                // frees room.
                bufferChanged.signalAll();
                Logger.debug("ImageDataBufferProcessor", "[dataProcessor] offerData size target limit");
                bufferChanged.await();
            }
            ((Buffer) buffer).position(bufferedSize);
            buffer.put(bytes, 0, readCount);
            bufferedSize += readCount;
            Logger.debug("ImageDataBufferProcessor", "[dataProcessor] offerData size" + readCount);
            bufferChanged.signalAll();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    //取出16字节整数倍的数据，读取结束且不足16字节时返回空数组
    public byte[] pollData() {
        byte[] bytes = new byte[0];
        lock.lock();
        try {
            // Fewer than 16 bytes is too little to hand out; after finish, such a remainder stays
            // unreturned and the empty array tells the caller to stop.
            while (bufferedSize < 16) {
                if (finished) {
                    return bytes;
                }
                bufferChanged.await();
            }
            // Example: 37 held bytes give 37 - 5 = 32 taken, leaving 5 for later.
            int takeNum = bufferedSize - bufferedSize % 16;
            bytes = takeBytes(takeNum);
            bufferChanged.signalAll();
        } catch (Exception e) {
            Logger.error("ImageDataBufferProcessor",  "[error]pollData error:" + e);
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return bytes;
    }

    //距上次记录超过100ms时打印下载速度
    public synchronized void reportSpeed() {
        long spendTime = System.currentTimeMillis();
        // Synchronized on this object, not on lock. Logging is gated on at least 100 ms since
        // lastSpeedTime.
        if ((spendTime - lastSpeedTime) >= 100 || spendTime == 0) {
            float speedLong = TrafficStats.getTotalRxBytes() - startRxBytes;
            float timeSpend = (spendTime - lastSpeedTime) / 1000f;
            // Example: 1,024,000 bytes over 0.5 s give 2,048,000 B/s, logged as 2000 KB/s.
            long speed = (long) (speedLong / timeSpend) / 1024;

            Logger.debug("ImageDataBufferProcessor", "[dataProcessor] current speed:" + speed + "KB/s");
        }
    }

    //流读取结束的通知
    public void finish() {
        // Taking lock makes the flag and the wake-up atomic for any thread that is checking
        // finished before it awaits.
        lock.lock();
        try {
            reportSpeed();
            finished = true;
            bufferChanged.signalAll();
        } finally {
            lock.unlock();
        }
    }

    //拷贝一份字节数组出来，如果请求的字节数小于现有字节数，多余的就在bytes中左移‘takeNum’个位置。
    public final byte[] takeBytes(int takeNum) {
        // Must run under lock with takeNum no larger than bufferedSize; the only caller here
        // passes a multiple of 16.
        byte[] newBytes = new byte[takeNum];
        //取出需要的字节数
        ((Buffer) buffer).position(0);
        // Reads takeNum bytes starting at index 0, after the position was reset through the
        // Buffer-typed cast above.
        buffer.get(newBytes, 0, takeNum);
        //剩下的字节左移
        for (int i = takeNum, index = 0; i < bufferedSize; i++, index++) {
            // Absolute indexing shifts the tail down without moving the position; each source
            // index is read before anything overwrites it.
            buffer.put(index, buffer.get(i));
        }
        //改变当前字节数目
        bufferedSize -= takeNum;
        return newBytes;
    }

    public long lastSpeedTime;
    public long decryptStartTime;

    public int bufferedSize = 0; //当前缓存中的字节数
    /**
     * Allocated in the constructor at 5 MiB; only indices below bufferedSize hold live data.
     */
    public final ByteBuffer buffer;
}
