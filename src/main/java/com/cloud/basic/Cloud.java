package com.cloud.basic;

import android.content.Context;

import com.cloud.basic.context.ContextProvider;

/**
 * Root of the cloud SDKs: holds the provider of the process context that the SDKs read through
 * getContext(). The Application (or the remote process) sets it first.
 */
public final class Cloud {

    private static final Cloud INSTANCE = new Cloud();

    private volatile ContextProvider provider;

    private Cloud() {
    }

    public static Cloud getInstance() {
        return INSTANCE;
    }

    public void setProvider(ContextProvider provider) {
        this.provider = provider;
    }

    public static boolean isInitialized() {
        return INSTANCE.provider != null && INSTANCE.provider.getContext() != null;
    }

    /** The process context; throws while no provider is set, as every SDK call needs one. */
    public static Context getContext() {
        ContextProvider p = INSTANCE.provider;
        if (p == null) {
            throw new IllegalStateException("Cloud.getInstance().setProvider(...) was not called");
        }
        return p.getContext();
    }
}
