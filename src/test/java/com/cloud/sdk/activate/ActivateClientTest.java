/*
 * Drives one activation against a local HTTP server and one activation with no host. The first
 * test wires an ActivateAssist whose product id is the server's base URL and starts activation. It
 * polls the main looper until the result callback fires, then checks the result, the token kept in
 * PrefsStore and the fields the server received. The second test calls ActivateRequest directly
 * and expects an error with no request made.
 */
package com.cloud.sdk.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fenreto.p.TrustMeta;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Activation statistics: the app's facts go to the activation host, the token comes back and is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ActivateClientTest {

    private HttpServer server;
    /**
     * Holds the last request body the handler saw; each test gets a new instance of the class, so
     * it starts null.
     */
    private final AtomicReference<String> received = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/u/statistic/activate", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            received.set(body.toString("UTF-8"));
            // The fixed reply has error code 0 and token tok-1, the values that both the result
            // and the stored token are checked against.
            byte[] answer = "{\"error_code\":0,\"token\":\"tok-1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Fixed device and app facts with a null TrustMeta; only the host differs between the two
     * tests.
     */
    private ActivateAssist assist(final Context context, final String host) {
        return new ActivateAssist() {
            @Override public Context getContext() { return context; }
            @Override public String getChannelCode() { return "ch1"; }
            // The product id carries the host: the server URL in the first test, an empty string
            // in the second.
            @Override public String getProductId() { return host; }
            @Override public String getAppName() { return "app"; }
            @Override public String getRecommendChannel() { return "rc"; }
            @Override public TrustMeta getTrustMeta() { return null; }
            @Override public String getUuid() { return "uuid-1"; }
            @Override public boolean isDebugMode() { return false; }
            @Override public String getIdentifier() { return "id-1"; }
            // One extra parameter, gaid set to g-1, which the first test expects as a top-level
            // field of the sent JSON.
            @Override public List<ExtraParam> getExtraParams() {
                ExtraParam p = new ExtraParam();
                p.setName("gaid");
                p.setValue("g-1");
                List<ExtraParam> list = new ArrayList<>();
                list.add(p);
                return list;
            }
            @Override public String getAndroidId() { return "aid"; }
            @Override public String getMnc() { return "01"; }
        };
    }

    @Test
    public void activationSendsFactsAndKeepsToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        AtomicReference<ActivateResult> result = new AtomicReference<>();
        ActivateClient client = ActivateClient.getInstance();
        client.init(assist(context, host), result::set);
        // Starts from an empty token so that the stored token checked later comes from this
        // activation.
        client.setToken("");

        client.activate(context, 0);
        // Waits up to about five seconds, 100 rounds of 50 ms, idling the main looper so a result
        // posted there reaches the callback.
        for (int i = 0; i < 100 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(0, result.get().errorCode);
        assertEquals("tok-1", result.get().token);
        assertEquals("tok-1", PrefsStore.getInstance().getString("token", ""));
        JSONObject sent = new JSONObject(received.get());
        assertEquals("uuid-1", sent.getString("uuid"));
        assertEquals("g-1", sent.getString("gaid"));
        // The activation type sent is the second argument that was passed to activate.
        assertEquals(0, sent.getInt("activate_type"));
    }

    @Test
    public void missingHostIsAnErrorWithoutRequest() {
        Context context = RuntimeEnvironment.getApplication();
        // Runs the request synchronously on the test thread, with an empty host and an empty
        // token.
        ActivateResult r = new ActivateRequest(0, assist(context, ""), "").execute();
        assertTrue(r.errorCode != 0);
        // The handler never ran, so nothing reached the server.
        assertEquals(null, received.get());
    }
}
