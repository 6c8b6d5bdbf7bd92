/*
 * Static entry point: init validates its setup and stores it in BillingEnvironment once per
 * process, and getTools lazily installs the PurchaseManager.
 */
package com.pay.billing;

import android.content.Context;

import androidx.annotation.Nullable;

import com.pay.billing.manager.PurchaseManager;
import com.pay.billing.manager.PurchaseRecorder;
import com.pay.billing.util.Logger;

public class BillingKit {
    private static boolean initialized;

    public static class ToolsHolder {
        private static PurchaseManager tools;

        public static void setTools(PurchaseManager tools) {
            ToolsHolder.tools = tools;
        }
    }


    public static void init(Context context, String appId, BillingInfo provider) {
        init(context, appId, null, provider);

    }

    public static void init(Context context, String appId, @Nullable
            BiConfig config, BillingInfo provider) {

        // A second call throws, even with different arguments.
        if (initialized) {
            Logger.error("you can't initialize billingkit tools more than once");
            throw new IllegalStateException(
                    "you can't initialize billingkit tools more than once");
        }

        // A non-null config is accepted only when the environment already reports debug mode and
        // maxCount is positive.
        if (config != null) {
            if (!BillingEnvironment.getInstance().isDebug()) {
                throw new IllegalArgumentException("only debug mode can set init BiConfig");
            }
            if (!config.isValid()) {
                throw new IllegalArgumentException("config is illegal");
            }
        }
        // Set only after validation, so an init that throws on its config can be called again.
        initialized = true;
        if (config == null) {
            config = new BiConfig();
        }
        BillingEnvironment.getInstance().setConfig(config);
        BillingEnvironment.getInstance().setAppId(appId);
        // Stores the application context, so passing an Activity does not keep that Activity
        // referenced here.
        BillingEnvironment.getInstance().setContext(context.getApplicationContext());
        BillingEnvironment.getInstance().setProvider(provider);
        // The recorder starts only when the config is enabled, which the default config is.
        if (config.isEnabled()) {
            PurchaseRecorder.getInstance().init(context);
        }
    }

    public static PurchaseManager getTools() {
        // Calls install when nothing is held yet, then returns whatever ToolsHolder holds, which
        // stays null if install did not set it.
        if (ToolsHolder.tools == null) {
            PurchaseManager.install();
        }
        return ToolsHolder.tools;
    }
}
