/*
 * Runs a real HTTPS exchange from end to end. Setup makes a throwaway self-signed key store with
 * the JDK keytool and serves one canned prefetch reply with it. The test resets the client,
 * initializes it with trust in that same key store, and hands its started intents to the already
 * bound service by hand. It then polls until the stored parameters can be read back. Because
 * server and client use one key store file, the server's certificate and the client's trust match,
 * and the Token header the server captures shows that the token reached the request.
 */
package com.cloud.sdk.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.daltedex.smartdialer.TestNovelApplication;
import com.fenreto.p.TrustMeta;
import com.fenreto.s.ABTestService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A/B test: the client binds ABTestService, the service prefetches the experiments from the A/B
 * server (HTTPS, trusted through the TrustMeta's key store), stores them, and the client answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ABTestClientTest {

    /**
     * Gives each run a fresh directory for the generated key store, which is removed after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpsServer server;
    private File keyStore;
    /**
     * Written on the server's handler thread and read on the test thread, hence an atomic
     * reference.
     */
    private final AtomicReference<String> token = new AtomicReference<>();

    /**
     * Canned prefetch reply with one experiment, exp_a, that sets color to red, and one default
     * parameter, font_size set to 18; the assertions at the end read exactly these values back
     * through the client.
     */
    private static final String ANSWER = "{\"result_code\":2000,\"result\":{"
            + "\"exps\":[{\"exp_name\":\"exp_a\",\"status\":\"confirm\",\"exp_type\":\"change_tolerable\","
            + "\"diversion\":\"div_a\",\"params\":{\"color\":{\"param_value\":\"red\",\"is_consistent\":0}}}],"
            + "\"default_params\":{\"font_size\":{\"param_value\":\"18\"}},"
            + "\"exp_suites_info\":{}}}";

    @Before
    public void startServer() throws Exception {
        keyStore = new File(tmp.getRoot(), "ab.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ab", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // A nonzero exit means there is no usable key store, so the test stops here instead of
        // failing later on a missing file.
        assertEquals(0, p.waitFor());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only the server side needs key managers; the null trust managers and randomness take the
        // platform defaults.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/e/exp/v2/prefetch", exchange -> {
            token.set(exchange.getRequestHeaders().getFirst("Token"));
            // Drains the request body before answering, since the reply does not depend on it.
            exchange.getRequestBody().readAllBytes();
            byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
            // The declared length is the exact byte count of the UTF-8 reply, so the client reads
            // a fixed-length body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Hands the intents the client started to the service, as the system would. */
    private void deliverStartedIntents(ABTestService service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each call removes the intent it returns, so the loop ends once every started intent has
        // gone to the service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 0);
        }
    }

    @Test
    public void prefetchedConfigIsStoredAndAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the service the app's start bound the client to; the start's own intents are dropped, so that the
        // initialize with this server's trust is the one the service runs
        ABTestService service = TestNovelApplication.abTestService;
        ABTestClient client = ABTestClient.getInstance();
        // Lets the app start's pending main-thread work finish before its started intents are
        // dropped.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        Field initialized = ABTestClient.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Clearing the private initialized flag puts the client back in its uninitialized state,
        // so the initialize call below runs with the new trust.
        initialized.setBoolean(client, false);
        TrustMeta trust = new TrustMeta("file", keyStore.getPath(), "secret");
        client.initialize(app, "novel", "user-1", trust, new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedIntents(service);

        // The host is the loopback address with the port the server actually got.
        client.triggerTokenUpdate("tok-ab", "127.0.0.1:" + server.getAddress().getPort());
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedIntents(service);

        String value = "none";
        // Polls for about five seconds, 100 rounds of 50 ms, idling the main looper each round so
        // results posted there are delivered; it stops as soon as font_size reads 18.
        for (int i = 0; i < 100 && !"18".equals(value); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            value = client.getParamValue("font_size", "none");
        }
        assertEquals("tok-ab", token.get());
        assertEquals("18", value);
        assertEquals("red", client.getParamValue("color", "none"));
        assertTrue(client.isExperimentHit("exp_a"));
    }
}
