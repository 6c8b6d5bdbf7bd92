package com.cloud.basic.network;

import com.cloud.basic.Cloud;
import com.fenreto.i.SslSetupException;
import com.fenreto.p.TrustMeta;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS setup from a TrustMeta: a key store (PKCS12 or BKS) read from the app's assets
 * (path type "assets") or from a file (any other type), opened with the meta's password. The store
 * gives both the trusted certificates and the client key. No meta gives no factory (platform TLS).
 */
public final class SslUtils {

    private SslUtils() {
    }

    private static KeyStore loadStore(TrustMeta meta) throws Exception {
        char[] password = meta.getPassword() == null ? null : meta.getPassword().toCharArray();
        boolean fromAssets = "assets".equalsIgnoreCase(meta.getPathType());
        Exception last = null;
        for (String type : new String[]{"PKCS12", "BKS", KeyStore.getDefaultType()}) {
            try (InputStream in = fromAssets
                    ? Cloud.getContext().getAssets().open(meta.getFilePath())
                    : new FileInputStream(meta.getFilePath())) {
                KeyStore store = KeyStore.getInstance(type);
                store.load(in, password);
                return store;
            } catch (Exception e) {
                last = e;
            }
        }
        throw last;
    }

    public static TrustManager getTrustManager(TrustMeta meta) throws SslSetupException {
        if (meta == null) return null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(loadStore(meta));
            TrustManager[] managers = tmf.getTrustManagers();
            return managers.length == 0 ? null : managers[0];
        } catch (Exception e) {
            throw new SslSetupException("trust setup failed: " + meta, e);
        }
    }

    /**
     * @param withClientKey also present the store's key to the server
     */
    public static SSLSocketFactory createSocketFactory(TrustMeta meta, boolean withClientKey) throws SslSetupException {
        if (meta == null) return null;
        try {
            KeyStore store = loadStore(meta);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            KeyManagerFactory kmf = null;
            if (withClientKey) {
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, meta.getPassword() == null ? null : meta.getPassword().toCharArray());
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new SslSetupException("ssl setup failed: " + meta, e);
        }
    }
}
