/*
 * Records the app version code that is current on the first getInstallVersion call and persists it
 * under USER_INSTALL_APP_VERSION, so after an upgrade the first recorded value keeps being
 * returned.
 */
package com.daltedex.library.core2;

import com.daltedex.library.utils.PreferenceStore;
import com.dorvitec.business.utils.Utils;
import com.dorvitec.business.wwkk;

public final class InstallVersionHelper {

    public final static InstallVersionHelper instance = new InstallVersionHelper();

    private InstallVersionHelper() {

    }

    /**
     * 获取用户安装app第一次的版本号
     */
    public final int getInstallVersion() {
        int value = getStoredInstallVersion();
        // A missing key reads as the default 0; that, or any negative value, triggers a one-time
        // capture of the current version code.
        if (value <= 0) {
            value = Utils.INSTANCE.getVersionCode(wwkk.INSTANCE.getContext());
            PreferenceStore.INSTANCE.putInt("USER_INSTALL_APP_VERSION", value);
        }
        return value;
    }

    public final int getStoredInstallVersion() {
        return PreferenceStore.INSTANCE.getInt("USER_INSTALL_APP_VERSION", 0);
    }
}
