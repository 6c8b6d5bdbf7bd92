package com.daltedex.dialer.base.baseutil;

import android.content.Context;

/**
 * The application context for code that has none at hand. The Application installs a
 * ContextProvider (NovelApplication.initContextProvider); until then the last context given
 * to getContext/getAppContext callers is whatever the provider returns (null when none is set).
 */
public final class AppUtils {

    public interface ContextProvider {
        Context getContext();
    }

    private static volatile ContextProvider contextProvider;

    private AppUtils() {
    }

    public static void setContextProvider(ContextProvider provider) {
        contextProvider = provider;
    }

    public static Context getContext() {
        ContextProvider provider = contextProvider;
        return provider == null ? null : provider.getContext();
    }

    /** The application context behind getContext(), so no activity is held. */
    public static Context getAppContext() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
