/*
 * Each test runs with a BillingInfo provider installed first. Its EventReporter drops events, its
 * channel id is fixed, and its app key is the serverUrl field, so changing that field redirects
 * uploads. Without a store, init and a registered query listener give a nonzero code and no
 * purchases. PurchaseConverter keeps only purchases whose JSON verifies against the given public
 * key. OrderUploader posts to an in-process HttpServer that accepts only order GPA.1.
 */
package com.pay.billing.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.pay.billing.BillingEnvironment;
import com.pay.billing.BillingInfo;
import com.pay.billing.BillingKit;
import com.pay.billing.analytics.EventReporter;
import com.pay.billing.bean.BiPurchaseInfo;
import com.pay.billing.bean.BiPurchaseRecord;
import com.pay.billing.manager.listener.GlobalQueryListener;
import com.pay.billing.net.BiException;
import com.pay.billing.net.UploadCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Purchases through the billing library: with no store the purchases answer unpaid; only a
 * purchase signed with the app's billing key counts; orders are sent to the app's server.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    private Application app;
    /**
     * The tests that make no upload keep this default. orderIsVerifiedWithTheAppServer sets it to
     * its own server's address, and getAppKey reads the field on every call, so uploads made after
     * that change go to the new server.
     */
    private String serverUrl = "http://127.0.0.1:9";

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The billing code takes its settings from BillingEnvironment's provider, so the provider
        // is installed before each test. Its reporter methods are empty.
        BillingEnvironment.getInstance().setProvider(new BillingInfo() {
            @Override
            public EventReporter getSettings() {
                return new EventReporter() {
                    @Override
                    public void track(String event) {
                    }

                    @Override
                    public void trackWithParams(String event, Map params) {
                    }
                };
            }

            @Override
            public String getAppKey() {
                return serverUrl;
            }

            @Override
            public String getChannelId() {
                return "test";
            }
        });
    }

    @Test
    public void withoutStorePurchasesAnswerUnpaid() {
        // the app has set up billing once in its onCreate (JLBillingDataHandler.init)
        PurchaseManager tools = BillingKit.getTools();
        // init(null) starts the billing client. Idling the main looper runs the callbacks it
        // posted; with no store, the tools do not become ready.
        tools.init(null);
        shadowOf(Looper.getMainLooper()).idle();

        // MIN_VALUE means the listener was never called. The first assert shows it ran, and the
        // second that the code it got was not 0.
        AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
        AtomicReference<List<BiPurchaseInfo>> found = new AtomicReference<>();
        tools.registerListener(new GlobalQueryListener() {
            @Override
            public void onQueryResult(int c, List<BiPurchaseInfo> purchases) {
                code.set(c);
                found.set(purchases);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertNotEquals(Integer.MIN_VALUE, code.get());
        assertNotEquals(0, code.get());
        assertNull(found.get());
        assertTrue(!tools.isReady());
        assertTrue(!PurchaseRecorder.getInstance().hasValidEntitlement("coins_100"));
    }

    @Test
    public void onlyPurchasesSignedWithTheAppKeyCount() throws Exception {
        // A fresh 1024-bit RSA pair is made for each run. Its public key, in Base64 without line
        // breaks, is the key passed to convert, and its private key signs the purchase JSON with
        // SHA1withRSA.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair keys = gen.generateKeyPair();
        String appKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseToken\":\"t1\",\"purchaseState\":0}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        Purchase signed = new Purchase(json, signature);
        // The forged purchase pairs the valid signature with a changed product id, so its JSON
        // fails verification and convert drops it.
        Purchase forged = new Purchase(json.replace("coins_100", "coins_9999"), signature);

        List<BiPurchaseInfo> kept = PurchaseConverter.convert(Arrays.asList(signed, forged), appKey, true);
        assertEquals(1, kept.size());
        assertEquals("coins_100", kept.get(0).getProducts().get(0));
        assertEquals(0, PurchaseConverter.convert(Arrays.asList(signed), "", true).size());
    }

    @Test
    public void orderIsVerifiedWithTheAppServer() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        AtomicReference<String> path = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler keeps the path and body of the latest request and always answers HTTP 200.
        // The code in the JSON body decides the outcome: 0 when the body contains GPA.1, 4001
        // otherwise.
        server.createContext("/", exchange -> {
            path.set(exchange.getRequestURI().getPath());
            body.set(readAll(exchange.getRequestBody()));
            boolean known = body.get().contains("GPA.1");
            byte[] answer = (known ? "{\"code\":0}" : "{\"code\":4001}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // Port 0 at create let the system pick a free port. The chosen port is read back here into
        // serverUrl, which getAppKey returns.
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(0, upload("GPA.1"));
            assertEquals("/b/pay/order/v2", path.get());
            assertTrue(body.get().contains("\"purchase_token\":\"t1\""));
            assertEquals(4001, upload("GPA.unknown"));
        } finally {
            server.stop(0);
        }
    }

    /** Uploads one order; 0 when the server accepts it, else the server's error code. */
    private int upload(String orderId) throws InterruptedException {
        BiPurchaseRecord record = new BiPurchaseRecord();
        record.setOrderId(orderId);
        record.setProductId("coins_100");
        record.setPurchaseToken("t1");
        // The latch waits up to 10 seconds for either callback, and the AtomicInteger carries the
        // result back; -2 stays there only if neither callback ran.
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger result = new AtomicInteger(-2);
        new OrderUploader().upload(record, new UploadCallback() {
            @Override
            public void onSuccess() {
                result.set(0);
                done.countDown();
            }

            @Override
            public void onFailure(BiException exception) {
                result.set(exception.getErrorCode());
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // The stream is read in 4 KB chunks and decoded once at the end, so a UTF-8 character
        // split across chunks still decodes whole.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
