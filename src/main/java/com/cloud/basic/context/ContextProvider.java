package com.cloud.basic.context;

import android.content.Context;

/** Hands the SDKs the context of the process they run in. */
public interface ContextProvider {
    Context getContext();
}
