/*
 * Starts the JDK HttpServer on a free loopback port and points the NtuConfig report and search
 * URLs at it. Each request's path and body go into a blocking queue. enableTracking installs an
 * NtuTracer with fixed ids and timestamp that passes each trackEvent to a callback. The first test
 * checks the JSON body sent for a read chapter. The second checks only the tracked properties of
 * listen actions.
 */
package com.cloud.noveltracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Reading behaviour log: a read chapter is reported, with its book, chapter and NTU, to NtuConfig.reportUrl. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReadingRecorderTest {

    private HttpServer server;
    private final LinkedBlockingQueue<String[]> received = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context catches every path, so the recorded path shows which NtuConfig URL was
        // used. The body is read in full before replying.
        server.createContext("/", ex -> {
            received.add(new String[]{ex.getRequestURI().getPath(),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        NtuConfig.INSTANCE.setReportUrl(base + "/novel_log");
        NtuConfig.INSTANCE.setSearchUrl(base + "/search_log");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Tracking on, for user 61, each tracked event handed to the given action. */
    public static void enableTracking(java.util.function.BiConsumer<String, Map<String, ?>> track) {
        // setConfig replaces the config on the shared ReadingRecorder, and it stays in place after
        // the test.
        ReadingRecorder.INSTANCE.setConfig(new NtuTracer() {
            @Override public boolean isEnabled() { return true; }
            @Override public String getUserId() { return "61"; }
            @Override public String getDeviceId() { return "dev"; }
            @Override public String getSessionId() { return "sess"; }
            @Override public long getTimestamp() { return 1000L; }
            @Override public void trackEvent(String eventId, Map<String, ?> properties) { track.accept(eventId, properties); }
        });
    }

    @Test
    public void readChapterIsReportedToCollector() throws Exception {
        final List<String> tracked = new ArrayList<>();
        enableTracking((eventId, properties) -> tracked.add(eventId));
        NtuModel ntu = NtuModelBuilder.Factory.create(NtuEntrance.BOOK_DETAIL, NtuLayout.SINGLE).build();

        ReadingRecorder.INSTANCE.startReadChapter(7L, 3, ntu);
        ReadingRecorder.INSTANCE.reportReadChapter();

        // poll waits up to 10 s and returns null on timeout. The next line then fails with a
        // NullPointerException.
        String[] request = received.poll(10, TimeUnit.SECONDS);
        JSONObject event = new JSONObject(request[1]);
        assertEquals("/novel_log", request[0]);
        assertEquals("READ", event.getString("action"));
        assertEquals(7L, event.getLong("book_id"));
        assertEquals(3, event.getInt("chapter"));
        assertEquals(ntu.getNtu(), event.getString("ntu"));
        assertFalse(event.getString("sid").isEmpty());
        // The first tracked event id must be the NovelV1 path.
        assertEquals(NtuConfig.INSTANCE.getPathNovelV1(), tracked.get(0));
    }

    @Test
    public void listenShowReportsItsOwnBooksFirstReadFlag() {
        final List<Map<String, ?>> tracked = new ArrayList<>();
        enableTracking((eventId, properties) -> tracked.add(properties));
        NtuModel listened = NtuModelBuilder.Factory.create(NtuEntrance.BOOK_DETAIL, NtuLayout.SINGLE).build();
        NtuModel shown = NtuModelBuilder.Factory.create(NtuEntrance.BOOK_DETAIL, NtuLayout.SINGLE).build();
        // Only the shown model has bookFirstRead set to 1, so the expected 1 must come from the
        // model passed with LISTEN_SHOW, not from the earlier LISTEN_BEGIN.
        shown.setBookFirstRead(1);

        ReadingRecorder.INSTANCE.recordListenAction(NtuAction.LISTEN_BEGIN, 7L, listened, "");
        ReadingRecorder.INSTANCE.recordListenAction(NtuAction.LISTEN_SHOW, 8L, shown, "");

        // The last tracked map is taken to come from the LISTEN_SHOW call.
        Map<String, ?> show = tracked.get(tracked.size() - 1);
        assertEquals("LISTEN_SHOW", show.get("action"));
        assertEquals(1, show.get("is_book_first_read"));
    }
}
