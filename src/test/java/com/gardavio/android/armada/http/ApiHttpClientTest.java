/*
 * Checks that ApiHttpClient's certificate setup trusts a server whose certificate is given as a
 * PEM file in the app's files directory. The test writes that file, initialises ArmadaManager with
 * settings naming it, then starts a local HTTPS server presenting the same certificate with its
 * key. It runs the private configureSsl on a fresh OkHttp builder with the settings' source, path
 * and password, and a 204 reply from a client built on that builder shows the TLS handshake
 * passed. The server is stopped in finally so its port is released even when an assertion fails.
 */
package com.gardavio.android.armada.http;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.gardavio.android.armada.api.ArmadaSettings;
import com.gardavio.android.armada.sdk.ArmadaManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The HTTP client's certificate setting: a PEM certificate file in the app's files is the server it trusts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiHttpClientTest {
    // a self-signed EC certificate for 127.0.0.1 (valid 2020-2049) and its key, test data made with openssl
    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBWzCCAQCgAwIBAgIBATAKBggqhkjOPQQDAjAUMRIwEAYDVQQDDAkxMjcuMC4w\n"
            + "LjEwHhcNMjAwMTAxMDAwMDAwWhcNNDkxMjMxMjM1OTU5WjAUMRIwEAYDVQQDDAkx\n"
            + "MjcuMC4wLjEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARyUcqZDAak9QNQYoR2\n"
            + "2HNLZp3q3Oqx54gKIj2aQli1f0/UzFNfy65bI6WI3MwdoGS4mvWwhVQTZg39HVKt\n"
            + "m03Eo0MwQTAPBgNVHRMBAf8EBTADAQH/MA8GA1UdEQQIMAaHBH8AAAEwHQYDVR0O\n"
            + "BBYEFKBBYxiyL5d5/+ZMytRiVH2Mb5HUMAoGCCqGSM49BAMCA0kAMEYCIQDv3ORr\n"
            + "N1GvntxmqPCek6nIZ8Ea4vr9LGZ9m8JT2azX0QIhAIoc+iIKWw/GaE/6ssusYB1U\n"
            + "UR4Z7+vEpmN1ORv/rxC9\n"
            + "-----END CERTIFICATE-----\n";
    /**
     * Base64 PKCS#8 key without PEM framing, paired with CERT and loaded through
     * PKCS8EncodedKeySpec below.
     */
    private static final String KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgvWxcfg7R7vSChDr7"
            + "2k+FcJsev534+0feym4RPxowFO+hRANCAARyUcqZDAak9QNQYoR22HNLZp3q3Oqx"
            + "54gKIj2aQli1f0/UzFNfy65bI6WI3MwdoGS4mvWwhVQTZg39HVKtm03E";

    @Test
    public void pemCertificateFileMakesItsServerTrusted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // US-ASCII suffices because PEM text is plain ASCII.
        Files.write(new File(app.getFilesDir(), "server.pem").toPath(), CERT.getBytes(StandardCharsets.US_ASCII));
        // The settings name the server.pem written above; configureSsl later receives the source,
        // path and password read back from them.
        ArmadaSettings settings = new ArmadaSettings("https://127.0.0.1", null, false, false, false, "file", "server.pem", null, null, null, null, null, null);
        ArmadaManager.init(app, settings);

        // a local HTTPS server presenting that certificate
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(CERT.getBytes(StandardCharsets.US_ASCII)));
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory keystore; the key entry uses an empty
        // password, which keys.init must then be given as well.
        serverKeys.load(null, null);
        serverKeys.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))),
                new char[0], new Certificate[]{cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(serverKeys, new char[0]);
        SSLContext serverTls = SSLContext.getInstance("TLS");
        // Only key managers are set: the server presents the certificate and needs no trust
        // material of its own.
        serverTls.init(keys.getKeyManagers(), null, null);
        // Port 0 picks a free port on the loopback address, read back through getAddress when the
        // URL is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        // Status 204 with length -1 sends no body, so the client has nothing to read.
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(204, -1); exchange.close(); });
        server.start();
        try {
            // configureSsl is private: it is run as the client's constructor runs it, on a fresh builder
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            Method configureSsl = ApiHttpClient.class.getDeclaredMethod("configureSsl",
                    Context.class, OkHttpClient.Builder.class, String.class, String.class, String.class);
            configureSsl.setAccessible(true);
            // invoke returns the method's boxed result, which must be true.
            assertEquals(true, configureSsl.invoke(ApiHttpClient.Companion.getInstance(), app, builder,
                    settings.getCertSource(), settings.getCertPath(), settings.getCertPassword()));
            Request request = new Request.Builder().url("https://127.0.0.1:" + server.getAddress().getPort() + "/").build();
            // If the file's certificate were not trusted, the handshake would fail and execute
            // would throw; try-with-resources closes the response.
            try (Response response = builder.build().newCall(request).execute()) {
                assertEquals(204, response.code());
            }
        } finally {
            server.stop(0);
        }
    }
}
