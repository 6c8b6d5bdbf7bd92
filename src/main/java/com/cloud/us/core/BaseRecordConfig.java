package com.cloud.us.core;

import com.fenreto.p.TrustMeta;

/**
 * What the data point recorder needs from the app: where its server is (operator host and ports),
 * the account token, the TLS trust, how often to upload and retry, and the upload strategy.
 */
public abstract class BaseRecordConfig {

    /** Default time between two uploads: 30 minutes. */
    public static final long DEFAULT_INTERVAL_MS = 30 * 60 * 1000L;

    protected abstract int getPort();

    protected abstract int getHttpsPort();

    /** The server host (or a full "http://host:port" address). */
    protected abstract String getOperator();

    /** The account token sent as the auth cookie; null before activation. */
    protected abstract String getToken();

    protected abstract boolean isDebugMode();

    /** The key store for TLS, or null for the platform's. */
    protected abstract TrustMeta getTrustMeta();

    protected abstract void setEnabled(boolean enabled);

    /** Wait after a failed upload. */
    protected abstract long getRetryInterval();

    /** Wait between two uploads. */
    protected long getCurrentInterval() {
        return DEFAULT_INTERVAL_MS;
    }

    /** Asks the app to activate (an upload without a token is refused). */
    protected abstract void startActivate();

    /** The upload strategy file's content, "" for none. */
    protected abstract String getStrategyConfig();

    public void logError(String tag, Throwable e) {
    }

    // The recorder reads the config through these.
    final String operator() {
        return getOperator();
    }

    final int port(boolean https) {
        return https ? getHttpsPort() : getPort();
    }

    final String token() {
        return getToken();
    }

    final TrustMeta trustMeta() {
        return getTrustMeta();
    }

    final long interval() {
        return getCurrentInterval();
    }

    final long retryInterval() {
        return getRetryInterval();
    }

    final void activate() {
        startActivate();
    }

    final boolean debug() {
        return isDebugMode();
    }
}
