/*
 * Runs an HTTP server on a free loopback port, playing the video and image host. It serves a
 * one-segment AES-128 playlist, or echoes the raw query of .png requests. The first three tests
 * add a PlayerAssistor to the process-wide PlayerAdapter. They wait up to five seconds for its
 * proxyServer to come alive, then request through it on the port it actually got. After each test
 * the adapter is released and the upstream server stopped, so the next test brings the proxy up
 * again. The last test drives ImageDataBufferProcessor directly, with in-memory streams instead of
 * sockets.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.image.task.ImageDataBufferProcessor;
import app.player.proxy.adapter.PlayerAdapter;
import fi.iki.elonen.NanoHTTPD;
import player.adapter.PlayerAssistor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalProxyServerTest {

    private NanoHTTPD upstream;
    /**
     * The same adapter instance is shared by every test; stop() releases it after each one.
     */
    private final PlayerAdapter adapter = PlayerAdapter.getInstance();

    @Before
    public void startUpstream() throws Exception {
        // The video host: answers the playlist the proxy fetches on the player's behalf.
        upstream = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                if (session.getUri().endsWith(".png")) {
                    // An image host: answers with the query string exactly as it arrived.
                    return newFixedLengthResponse(session.getQueryParameterString());
                }
                String port = String.valueOf(getListeningPort());
                // The playlist holds an absolute key URI on this host and a relative segment name.
                // These are the two kinds of line whose rewriting the first test checks.
                String playlist = "#EXTM3U\n"
                        + "#EXT-X-KEY:METHOD=AES-128,URI=\"http://127.0.0.1:" + port + "/key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n"
                        + "#EXTINF:10,\n"
                        + "seg0.ts\n";
                return newFixedLengthResponse(Response.Status.OK, "application/vnd.apple.mpegurl", playlist);
            }
        };
        upstream.start();
    }

    @After
    public void stop() {
        adapter.release();
        upstream.stop();
    }

    @Test
    public void servesThePlaylistRewrittenForTheProxy() throws Exception {
        PlayerAssistor assistor = new PlayerAssistor("file1", null);
        String upstreamUrl = "http://127.0.0.1:" + upstream.getListeningPort() + "/vod/index.m3u8";
        // The local URL is built before the assistor is added. It must keep the path and add a
        // sparid query on localhost:8319.
        String local = assistor.convertToLocalUrl(upstreamUrl);
        assertTrue(local.startsWith("http://localhost:8319/vod/index.m3u8?sparid="));

        adapter.addAssistor(assistor);
        // Poll every 20 ms for up to 5000 ms, because the proxy need not be alive as soon as
        // addAssistor returns.
        long deadline = System.currentTimeMillis() + 5000;
        while (!adapter.proxyServer.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(adapter.proxyServer.isAlive());

        // The proxy may have moved off 8319 if that port was taken; ask it on the port it got.
        String request = local.replace(":8319/", ":" + adapter.proxyServer.getListeningPort() + "/");
        HttpURLConnection conn = (HttpURLConnection) new URL(request).openConnection();
        assertEquals(200, conn.getResponseCode());
        String body = read(conn.getInputStream());

        // The relative segment gets the assistor's sparid appended. The key URI is pointed at the
        // proxy with both sparid and isTxAdapterKeyRequest=1.
        assertTrue(body, body.contains("seg0.ts?sparid=" + assistor.sparId));
        assertTrue(body, body.contains("URI=\"http://localhost:" + adapter.proxyServer.getListeningPort() + "/key.bin?sparid=" + assistor.sparId + "&isTxAdapterKeyRequest=1\""));
        assertEquals(upstreamUrl.replace("/vod/index.m3u8", "/key.bin"), assistor.playbackUrl);
    }

    @Test
    public void unknownSparIdIsRefused() throws Exception {
        PlayerAssistor assistor = new PlayerAssistor("file2", null);
        assistor.convertToLocalUrl("http://127.0.0.1:" + upstream.getListeningPort() + "/vod/index.m3u8");
        adapter.addAssistor(assistor);
        long deadline = System.currentTimeMillis() + 5000;
        while (!adapter.proxyServer.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The proxy is alive and knows an assistor, but "other" matches no sparid it accepts; the
        // expected answer is 500.
        URL url = new URL("http://localhost:" + adapter.proxyServer.getListeningPort() + "/vod/index.m3u8?sparid=other");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        assertEquals(500, conn.getResponseCode());
    }

    @Test
    public void imageQueryReachesTheHostStillEncoded() throws Exception {
        PlayerAssistor assistor = new PlayerAssistor("file3", null);
        adapter.addAssistor(assistor);
        long deadline = System.currentTimeMillis() + 5000;
        while (!adapter.proxyServer.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // %2B and %26 must reach the host undecoded; decoding them would turn the value into a
        // plus and a pair separator.
        String local = assistor.getImageLocalUrl("http://127.0.0.1:" + upstream.getListeningPort() + "/cover.png?sign=a%2Bb%26c");
        String request = local.replace(":8319/", ":" + adapter.proxyServer.getListeningPort() + "/");
        HttpURLConnection conn = (HttpURLConnection) new URL(request).openConnection();
        assertEquals(200, conn.getResponseCode());
        String body = read(conn.getInputStream());
        // The original query must come first, followed by an ampersand, since the proxy may append
        // its own parameters after it.
        assertTrue(body, body.startsWith("sign=a%2Bb%26c&"));
    }

    @Test
    public void imageReadStopsOnceThePlayerStopsReading() throws Exception {
        // A one-element array lets the anonymous stream record its close.
        final boolean[] closed = {false};
        // an image larger than the 5 MiB the processor buffers
        InputStream net = new InputStream() {
            // 12 MiB of zero bytes, more than twice the 5 MiB the processor buffers.
            int left = 12 * 1024 * 1024;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int off, int len) {
                if (left <= 0) return -1;
                int n = Math.min(len, left);
                left -= n;
                return n;
            }
            @Override public void close() { closed[0] = true; }
        };
        // the player has closed its end of the pipe
        OutputStream pipe = new OutputStream() {
            // Every write fails as it would once the reader of a pipe has gone.
            @Override public void write(int b) throws IOException { throw new IOException("Pipe closed"); }
        };
        ImageDataBufferProcessor processor = new ImageDataBufferProcessor(System.currentTimeMillis(),
                new byte[16], new byte[16], 12 * 1024 * 1024, net, pipe);
        processor.executor.execute(processor.inputTask);
        processor.executor.execute(processor.outputTask);

        // True only if both tasks finished and the executor terminated within 10 s. closed[0] then
        // shows that the network stream was closed.
        assertTrue(processor.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(closed[0]);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Reading stops at the first result of zero or less, which covers the -1 end of stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
