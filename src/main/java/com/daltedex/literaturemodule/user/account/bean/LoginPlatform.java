/*
 * Enumerates the login platforms, each pairing a platform name with an authentication name.
 */
package com.daltedex.literaturemodule.user.account.bean;

public enum LoginPlatform {
    GOOGLE("google", "oauth2.google"),
    FACEBOOK("facebook", "oauth2.facebook");

    private final String authName;
    private final String platformName;

    /**
     * Takes the platform name first and the auth name second, which is the reverse of the field
     * order.
     */
    LoginPlatform(String platformName2, String authName2) {
        this.platformName = platformName2;
        this.authName = authName2;
    }

    public final String getAuthName() {
        return this.authName;
    }

    public final String getPlatformName() {
        return this.platformName;
    }
}
