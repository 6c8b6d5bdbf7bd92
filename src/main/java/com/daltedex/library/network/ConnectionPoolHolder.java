/*
 * Lazily creates one OkHttp ConnectionPool shared by all callers of the single instance, keeping
 * up to 20 idle connections alive for 5 minutes each.
 */
package com.daltedex.library.network;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;

public final class ConnectionPoolHolder {

    private static volatile ConnectionPool connectionPool;

    public static final ConnectionPoolHolder instance = new ConnectionPoolHolder();

    private ConnectionPoolHolder() {
    }

    public final ConnectionPool getConnectionPool() {
        // Double-checked locking: the volatile field makes the fully built pool visible to other
        // threads.
        if (connectionPool == null) {
            synchronized (ConnectionPoolHolder.class) {
                if (connectionPool == null) {
                    connectionPool = new ConnectionPool(20, 5, TimeUnit.MINUTES);
                }
            }
        }
        return connectionPool;
    }
}
