package app.player.proxy.adapter;

import app.http.LocalProxyServer;
import player.adapter.PlayerAssistor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Owner of the local proxy: holds the player assistors whose stream and key requests the proxy
 * answers, and keeps the proxy running while any is registered.
 */
public final class PlayerAdapter implements LocalProxyServer.ProxyOwner {

    private static final PlayerAdapter INSTANCE = new PlayerAdapter();

    public final Set<PlayerAssistor> playerAssistors = new LinkedHashSet<>();

    public final LocalProxyServer proxyServer = new LocalProxyServer(this);

    private PlayerAdapter() {
    }

    public static PlayerAdapter getInstance() {
        return INSTANCE;
    }

    public void addAssistor(PlayerAssistor assistor) {
        synchronized (this) {
            playerAssistors.add(assistor);
        }
        proxyServer.checkAndStart();
    }

    public void removeAssistor(PlayerAssistor assistor) {
        synchronized (this) {
            playerAssistors.remove(assistor);
        }
    }

    /** Drops every assistor and stops the proxy. */
    public void release() {
        synchronized (this) {
            playerAssistors.clear();
        }
        proxyServer.stop();
    }
}
