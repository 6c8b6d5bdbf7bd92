/*
 * Carries the app, version and identifier values that RequestManager hands to the requester for
 * prefetch and sync, plus a token and server address set later.
 */
package com.cloud.sdk.abtest;

class RequestContext {
    public String appName;
    public String appToken;
    public int appVersion;
    public final String md5Identifier;
    public final String rawIdentifier;
    /**
     * Null until RequestManager.setTokenAndServer runs; the identifiers stay fixed for the
     * object's life.
     */
    public String serverAddress;

    private boolean fixedServerAddress = false;

    RequestContext(String app, int version, String md5Identifier, String rawIdentifier) {
        this.appName = app;
        this.appVersion = version;
        this.md5Identifier = md5Identifier;
        this.rawIdentifier = rawIdentifier;
    }

    @Override
    public String toString() {
        return "RequestContext{" +
                "appName='" + appName + '\'' +
                ", appToken='" + appToken + '\'' +
                ", appVersion=" + appVersion +
                ", md5Identifier='" + md5Identifier + '\'' +
                ", rawIdentifier='" + rawIdentifier + '\'' +
                ", serverAddress='" + serverAddress + '\'' +
                ", isFixedServerAddress=" + fixedServerAddress +
                '}';
    }
}
